/*
 * Imports a family share into the local data. At construction the view model takes the uri and
 * password left in ShareImportHandoff and inspects the file. It then builds the local and remote
 * FamilyMerge sides, loads earlier alias records and computes a first merge plan. The user's
 * choices (approved candidates, manual picks, conflict sides, an anchor) live in private
 * collections. Each change cancels the running replan and starts a new one, and confirm waits for
 * the latest plan before writing. The screen shows a spinner or an error until a plan exists, then
 * the merge preview, plus an anchor dialog when the two families share no one; doneWithSelf drives
 * navigation.
 */
package io.github.ixveren.jiarenxia.ui.share

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.core.kinship.KinshipKind
import io.github.ixveren.jiarenxia.core.model.FamilyGraph
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PersonAlias
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.RestorePlan
import io.github.ixveren.jiarenxia.domain.PersonPickItem
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import io.github.ixveren.jiarenxia.ui.restore.ShareImportHandoff
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class ShareImportUi(
    val loading: Boolean = true,
    val error: String? = null,
    val sharerName: String = "",
    val plan: FamilyMerge.Plan? = null,
    val newTitles: Map<String, String> = emptyMap(),
    val manualNames: Map<String, String> = emptyMap(),
    val localItems: List<PersonPickItem> = emptyList(),
    val localGenders: Map<String, Gender> = emptyMap(),
    val fileItems: List<PersonPickItem> = emptyList(),
    val fileGenders: Map<String, Gender> = emptyMap(),
    val newAliases: Int = 0,
    val canReplace: Boolean = false,
    val askAnchor: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    /** Set once the share is merged or taken: true when this phone has "我". */
    val doneWithSelf: Boolean? = null,
)

/** 导入家人分享：读恢复流程转交的文件和密码，与本机一家比对出合并计划，确认后写入并记下对应的人。 */
@HiltViewModel
class ShareImportViewModel @Inject constructor(
    private val backup: BackupManager,
    handoff: ShareImportHandoff,
    private val engine: KinshipEngine,
) : ViewModel() {
    private val _ui = MutableStateFlow(ShareImportUi())
    val ui: StateFlow<ShareImportUi> = _ui
    private var file: RestorePlan? = null
    private var local: FamilyMerge.Side? = null
    private var remote: FamilyMerge.Side? = null
    private var selfId = ""
    /** Remote → local, as recorded by earlier imports. */
    private var aliases: Map<String, String> = emptyMap()
    /**
     * Maps remote id to the local id the user picked. The insertion order is kept.
     */
    private val manual = LinkedHashMap<String, String>()
    /**
     * Remote ids whose suggested match the user accepted; toggleCandidate flips membership.
     */
    private val approved = HashSet<String>()
    /**
     * Conflicts the user resolved in favour of the file's value; a key that is absent keeps the
     * local value.
     */
    private val takeRemote = HashSet<FamilyMerge.ConflictKey>()
    private var anchor: FamilyMerge.RemoteAnchor? = null

    init {
        val source = handoff.source
        val password = handoff.password
        // The handoff is emptied at once, so a later instance cannot pick up the same file. From
        // here this view model owns the password and wipes it whether or not the read succeeds.
        handoff.source = null
        handoff.password = null
        viewModelScope.launch {
            val read = if (source == null || password == null) null else runCatching {
                // The stream is opened on the IO dispatcher. A null stream throws at `!!`, and
                // runCatching turns it into a null read.
                withContext(Dispatchers.IO) { backup.context.contentResolver.openInputStream(source)!! }
                    .use { backup.inspect(it, password).getOrThrow() }
            }.getOrNull()
            password?.fill(' ')
            // On a failed read the loading state ends with an error and nothing else is set, so
            // plan stays null and the screen shows the error with a back button.
            if (read == null) return@launch _ui.update { it.copy(loading = false, error = "无法读取这个共享文件") }
            file = read
            val l = backup.localFamilySide()
            local = l
            remote = backup.familySideOf(read)
            // selfId stays empty when no local person is marked isSelf. titles then returns
            // nothing.
            selfId = l.persons.firstOrNull { it.isSelf }?.id.orEmpty()
            val ids = l.persons.map { it.id }.toSet()
            // Only alias records whose local person still exists are kept, so records for deleted
            // people are ignored.
            aliases = backup.db.personAliasDao().getAll().filter { it.localPersonId in ids }
                .associate { it.remotePersonId to it.localPersonId }
            val titles = titles(l.persons, l.relationships, l.dates)
            _ui.update {
                it.copy(
                    sharerName = read.persons.firstOrNull { p -> p.id == read.sharedBy }?.name ?: "家人",
                    localItems = l.persons.map { p ->
                        val t = if (p.id == selfId) "我" else titles[p.id]
                        // "我" is shown as the tag for the self person. Others get "name（title）"
                        // when the engine names them and the bare name otherwise.
                        PersonPickItem(p.id, p.name, if (t == null) p.name else "${p.name}（$t）")
                    },
                    localGenders = l.persons.associate { p -> p.id to p.gender },
                    fileItems = read.persons.map { p -> PersonPickItem(p.id, p.name, p.name) },
                    fileGenders = read.persons.associate { p -> p.id to p.gender },
                    canReplace = l.persons.isEmpty(),
                )
            }
            recompute(first = true)
        }
    }

    /** Titles as seen from "我", for those the kinship engine can name. */
    private fun titles(
        persons: List<Person>,
        rels: List<Relationship>,
        dates: List<ImportantDate>,
    ): Map<String, String> {
        // Titles are relative to "我", so without a self person no person gets one.
        if (selfId.isEmpty()) return emptyMap()
        return engine.resolveAll(FamilyGraph(persons, rels, dates), selfId)
            .filterValues { it.kind == KinshipKind.RELATIVE }.mapValues { it.value.displayTitle }
    }

    private suspend fun recompute(first: Boolean = false) {
        val l = local ?: return
        val r = remote ?: return
        val res = withContext(Dispatchers.Default) {
            // With Map plus, later maps win on duplicate keys. For the same remote id, a manual
            // pick overrides an earlier alias, which overrides the file's own personOrigins.
            FamilyMerge.plan(l, r, (file?.personOrigins.orEmpty()) + aliases + manual, approved, takeRemote, anchor)
        }
        // On a rejection the anchor is dropped so the next replan does not reuse it. The previous
        // plan stays on screen and only the reason is shown.
        if (res is FamilyMerge.Result.Reject) {
            anchor = null
            return _ui.update { it.copy(message = res.reason) }
        }
        val plan = (res as FamilyMerge.Result.Ok).plan
        // Titles are worked out on the merged graph, so newly added persons get titles as seen
        // from "我".
        val titles = titles(l.persons + plan.newPersons, l.relationships + plan.newRelationships, l.dates + plan.newDates)
        _ui.update {
            it.copy(
                loading = false,
                plan = plan,
                newTitles = plan.newPersons.associate { p ->
                    p.id to (titles[p.id] ?: "暂无称谓") + if (p.livingStatus == LivingStatus.DECEASED) "（已故）" else ""
                },
                manualNames = manual.mapValues { (_, id) -> l.persons.firstOrNull { p -> p.id == id }?.name.orEmpty() },
                newAliases = plan.mapping.count { (rid, lid) -> rid != lid && aliases[rid] != lid },
                askAnchor = if (first) plan.idMap.isEmpty() && plan.candidates.isEmpty() && l.persons.isNotEmpty()
                else it.askAnchor && plan.idMap.isEmpty() && anchor == null,
            )
        }
    }

    /** The plan being worked out for the latest change; an older one is dropped, and confirm waits for this one. */
    private var replan: Job? = null

    /**
     * The change is applied synchronously before the relaunch, so the new recompute always reads
     * the latest choices.
     */
    private fun update(change: () -> Unit) {
        change()
        replan?.cancel()
        replan = viewModelScope.launch { recompute() }
    }

    /**
     * remove returns false when the id is absent, and the id is then added, which makes this a
     * toggle.
     */
    fun toggleCandidate(remoteId: String) = update { if (!approved.remove(remoteId)) approved += remoteId }
    fun pickAsLocal(remoteId: String, localId: String) = update { manual[remoteId] = localId }
    fun unpickAsLocal(remoteId: String) = update { manual.remove(remoteId) }
    fun chooseConflict(key: FamilyMerge.ConflictKey, remote: Boolean) =
        update { if (remote) takeRemote += key else takeRemote -= key }

    /** 没有共同的家人：资料里的 [remoteId] 是"我"的 [role]。 */
    fun anchorBridge(remoteId: String, role: RelationRole) =
        update { anchor = FamilyMerge.RemoteAnchor(remoteId, selfId, role) }

    /**
     * Only hides the dialog; no replan runs.
     */
    fun dismissAnchor() = _ui.update { it.copy(askAnchor = false) }
    fun onMessageShown() = _ui.update { it.copy(message = null) }

    /** Writes the plan and records who is who, so the next import of this family maps the same people. */
    fun confirm() {
        // The busy flag turns away repeated taps while a write is under way.
        if (_ui.value.busy) return
        _ui.update { it.copy(busy = true) }
        viewModelScope.launch {
            // Waits for the newest replan, so the plan read next reflects every choice made before
            // the tap.
            replan?.join()
            val plan = _ui.value.plan
            // When the plan writes nothing and records no new alias, only the busy flag is
            // cleared.
            if (plan == null || !(plan.hasWrites() || _ui.value.newAliases > 0)) return@launch _ui.update { it.copy(busy = false) }
            val done = runCatching {
                backup.importFamilyMerge(plan, file?.media.orEmpty()) {
                    // Aliases are written inside the import's callback. Only pairs with different
                    // ids are stored, matching the newAliases count.
                    backup.db.personAliasDao().upsert(plan.mapping.filter { (r, l) -> r != l }.map { (r, l) -> PersonAlias(r, l) })
                }
            }.isSuccess
            _ui.update {
                // doneWithSelf follows whether this phone had "我" before the merge; the screen
                // uses it to choose where to go next.
                if (done) it.copy(busy = false, doneWithSelf = selfId.isNotEmpty(), message = "已合并来自${it.sharerName}的家人资料")
                else it.copy(busy = false, message = "合并失败，请重试")
            }
        }
    }

    /** This phone holds no family yet: the share becomes its data. */
    fun replace() {
        // The whole share is restored like a backup. doneWithSelf then depends on whether the file
        // itself contains a self person.
        val read = file ?: return
        _ui.update { it.copy(busy = true) }
        viewModelScope.launch {
            val done = runCatching { backup.restore(read) }.isSuccess
            _ui.update { if (done) it.copy(busy = false, doneWithSelf = read.persons.any { p -> p.isSelf }) else it.copy(busy = false, message = "替换失败") }
        }
    }
}

/** 接收家人分享：合并预览；与本机没有共同的人时先手动指认。[onCancel]：没有导入就离开。 */
@Composable
fun ShareImportScreen(onDone: () -> Unit, onNeedsSelf: () -> Unit, onCancel: () -> Unit, viewModel: ShareImportViewModel = hiltViewModel()) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The message is cleared after the toast, so the same text can be shown again later.
    LaunchedEffect(ui.message) {
        ui.message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.onMessageShown() }
    }
    // The effect reruns only when doneWithSelf changes, so each outcome navigates once.
    LaunchedEffect(ui.doneWithSelf) { ui.doneWithSelf?.let { if (it) onDone() else onNeedsSelf() } }

    Surface(Modifier.fillMaxSize()) {
        val plan = ui.plan
        // With no plan yet, the screen shows a spinner while loading and the error with a back
        // button after a failed read.
        if (plan == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (ui.loading) CircularProgressIndicator()
                else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(ui.error.orEmpty())
                    TextButton(onClick = onCancel) { Text("返回") }
                }
            }
        } else {
            MergePreviewContent(
                sharerName = ui.sharerName,
                plan = plan,
                newTitles = ui.newTitles,
                manualNames = ui.manualNames,
                fileItems = ui.fileItems,
                localItems = ui.localItems,
                localGenders = ui.localGenders,
                newAliases = ui.newAliases,
                canReplace = ui.canReplace,
                busy = ui.busy,
                onToggleCandidate = viewModel::toggleCandidate,
                onPickAsLocal = viewModel::pickAsLocal,
                onUnpickAsLocal = viewModel::unpickAsLocal,
                onChooseConflict = viewModel::chooseConflict,
                onConfirm = viewModel::confirm,
                onFinish = onDone,
                onReplace = viewModel::replace,
                onBack = onCancel,
            )
        }
    }
    // The anchor dialog is drawn on top of the preview, and its callbacks feed the same update
    // path as the preview's own choices.
    if (ui.askAnchor) {
        CommonAnchorDialog(
            candidates = ui.fileItems,
            fileGenders = ui.fileGenders,
            localItems = ui.localItems,
            localGenders = ui.localGenders,
            onPick = viewModel::pickAsLocal,
            onBridge = viewModel::anchorBridge,
            onDismiss = viewModel::dismissAnchor,
        )
    }
}
