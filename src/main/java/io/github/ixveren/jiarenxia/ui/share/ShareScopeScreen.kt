/*
 * Lets the user choose the people to put in a share file and writes that file encrypted. The view
 * model reads the family overview once, starts with everyone selected and keeps the selection in
 * `ui`; a branch chip replaces the selection with that branch's preset. To export, the button
 * opens a password dialog. The dialog copies the password and launches a create-document picker.
 * The picker result calls export, which writes through exportShareBackup and then wipes the
 * password.
 */
package io.github.ixveren.jiarenxia.ui.share

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.exportShareBackup
import io.github.ixveren.jiarenxia.domain.FamilyOverview
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.PersonPickItem
import io.github.ixveren.jiarenxia.domain.PersonPickList
import io.github.ixveren.jiarenxia.ui.backup.CreateBackupDocument
import io.github.ixveren.jiarenxia.ui.backup.ExportPasswordDialog
import io.github.ixveren.jiarenxia.ui.backup.backupFileName
import io.github.ixveren.jiarenxia.ui.graph.GraphBranch
import io.github.ixveren.jiarenxia.ui.graph.GraphBranches
import io.github.ixveren.jiarenxia.ui.mine.SettingsGroup
import io.github.ixveren.jiarenxia.ui.mine.SettingsHint
import io.github.ixveren.jiarenxia.ui.mine.SettingsScaffold
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class ShareScopeUi(
    val items: List<PersonPickItem> = emptyList(),
    val branches: List<GraphBranch> = emptyList(),
    val selected: Set<String> = emptySet(),
    val selfId: String? = null,
    val message: String? = null,
)

@HiltViewModel
class ShareScopeViewModel @Inject constructor(
    observeOverview: ObserveFamilyOverview,
    private val backup: BackupManager,
) : ViewModel() {
    private val _ui = MutableStateFlow(ShareScopeUi())
    val ui: StateFlow<ShareScopeUi> = _ui
    private var overview: FamilyOverview? = null

    init {
        viewModelScope.launch {
            // first() takes one snapshot, so changes to the family made while this screen is open
            // are not shown.
            val ov = observeOverview().first()
            overview = ov
            val self = ov.self?.person?.id
            // The ALL preset leaves "我" out and "我" is added back, so the starting selection is
            // every member.
            _ui.value = ShareScopeUi(PersonPickList.build(ov), GraphBranches.available(ov),
                ShareScope.preset(ov, GraphBranch.ALL) + setOfNotNull(self), self)
        }
    }

    /** "我" always stays in. */
    fun toggle(id: String) = _ui.update {
        // Taps on "我" return the state unchanged; every other id flips in or out.
        if (id == it.selfId) it else it.copy(selected = if (id in it.selected) it.selected - id else it.selected + id)
    }

    fun applyBranch(branch: GraphBranch) {
        val ov = overview ?: return
        // The branch preset replaces the current selection rather than adding to it, and "我" is
        // added back.
        _ui.update { it.copy(selected = ShareScope.preset(ov, branch) + setOfNotNull(it.selfId)) }
    }

    /** Writes the encrypted share file of the chosen people to [target]; [password] is wiped after. */
    fun export(target: Uri?, password: CharArray) {
        val st = _ui.value
        val self = st.selfId
        // When the picker was cancelled (null uri) or there is no "我", the password is wiped and
        // nothing is written.
        if (target == null || self == null) return password.fill(' ')
        viewModelScope.launch {
            val done = runCatching {
                // A null stream throws at `!!` and is reported as a failed export.
                val out = backup.context.contentResolver.openOutputStream(target)!!
                exportShareBackup(backup, st.selected, sharedBy = self, output = out, password = password)
            }
            // The password is wiped on both success and failure. `st` was read before launching,
            // so the selection at the moment of the call is what gets exported.
            password.fill(' ')
            // On success the message includes the person count that exportShareBackup returned.
            val text = done.fold({ "已生成共享文件（${it.persons} 位家人）" }, { "生成失败，请重试" })
            _ui.update { it.copy(message = text) }
        }
    }

    fun onMessageShown() = _ui.update { it.copy(message = null) }
}

/** 分享给家人：勾选家人（或按分支一键选），设密码，存成共享文件。 */
@Composable
fun ShareScopeScreen(onBack: () -> Unit, viewModel: ShareScopeViewModel = hiltViewModel()) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var askPassword by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf<CharArray?>(null) }
    // The password is set by the dialog before the picker launches. After the call the reference
    // is dropped, because export has taken the array and wipes it.
    val target = rememberLauncherForActivityResult(CreateBackupDocument()) { uri ->
        password?.let { viewModel.export(uri, it) }
        password = null
    }
    LaunchedEffect(ui.message) {
        ui.message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.onMessageShown() }
    }

    SettingsScaffold(title = "分享给家人", onBack = onBack) {
        SettingsHint("勾选要分享的家人，“我”总会带上；备注不会分享出去。")
        FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips are never shown as selected; each tap just applies that branch's preset
            // once.
            ui.branches.forEach { b -> FilterChip(selected = false, onClick = { viewModel.applyBranch(b) }, label = { Text(b.label) }) }
        }
        SettingsGroup(title = "分享范围") {
            ui.items.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().clickable { viewModel.toggle(item.personId) }.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null, so taps are handled by the row's clickable. The "我"
                    // box is disabled, and toggle ignores that id anyway.
                    Checkbox(checked = item.personId in ui.selected, onCheckedChange = null,
                        enabled = item.personId != ui.selfId, modifier = Modifier.padding(12.dp))
                    Text(item.label)
                }
            }
        }
        Button(
            onClick = { askPassword = true },
            enabled = ui.selfId != null,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) { Text("生成共享文件（${ui.selected.size} 人）") }
    }

    if (askPassword) {
        ExportPasswordDialog(
            onSubmit = { pw ->
                password = pw.copyOf()
                askPassword = false
                target.launch(backupFileName().replace("备份", "共享"))
            },
            onDismiss = { askPassword = false },
            title = "设置共享文件密码",
            hint = "对方打开文件时要输入这个密码，请单独告诉对方。",
        )
    }
}
