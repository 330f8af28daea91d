/*
 * Builds the first-run screen, which offers two starts: a new family, or a file picked from
 * storage to restore. `WelcomeScreen` connects the view model's `restore` object to the UI. The
 * file picker's result goes to `restore.onSource`, and `RestoreDialogs` redraws from
 * `restore.step`. Three one-shot flows (`message`, `shareDetected`, `outcome`) are consumed by
 * `LaunchedEffect` blocks, which reset or acknowledge each value before acting on it.
 * `WelcomeContent` is layout only and reports button presses through its two callbacks.
 */
package io.github.ixveren.jiarenxia.ui.welcome

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.designsystem.PageHeader
import io.github.ixveren.jiarenxia.ui.designsystem.jrxActionShape
import io.github.ixveren.jiarenxia.ui.restore.OpenBackupDocument
import io.github.ixveren.jiarenxia.ui.restore.RestoreDialogs
import io.github.ixveren.jiarenxia.ui.restore.RestoreOutcome

@Composable
fun WelcomeScreen(
    onNewFamily: () -> Unit,
    onShareImport: () -> Unit,
    onRestored: (withSelf: Boolean) -> Unit,
    viewModel: WelcomeViewModel = hiltViewModel(),
) {
    val ctx = LocalContext.current
    val restore = viewModel.restore
    val msg by viewModel.message.collectAsStateWithLifecycle()
    // The effect restarts only when `msg` changes. After the toast is shown, `onMessageShown`
    // reports it to the view model, so a null value does nothing here.
    LaunchedEffect(msg) {
        msg?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); viewModel.onMessageShown() }
    }
    val shareDetected by restore.shareDetected.collectAsStateWithLifecycle()
    // The flag is set back to false before navigating. Otherwise a later recomposition or a return
    // to this screen would still see true and call `onShareImport` again. The false write reruns
    // the effect, which then does nothing.
    LaunchedEffect(shareDetected) { if (shareDetected) { restore.shareDetected.value = false; onShareImport() } }
    val outcome by restore.outcome.collectAsStateWithLifecycle()
    // `outcome` is cleared to null first, so one restore leads to exactly one `onRestored` call.
    // `withSelf` is true only for `RESTORED_WITH_SELF`; any other non-null outcome passes false.
    LaunchedEffect(outcome) { outcome?.let { restore.outcome.value = null; onRestored(it == RestoreOutcome.RESTORED_WITH_SELF) } }

    // The launcher is remembered across recompositions. Whatever the `OpenBackupDocument` contract
    // returns is passed to `onSource` unchanged.
    val pickLauncher = rememberLauncherForActivityResult(OpenBackupDocument()) { restore.onSource(it) }

    WelcomeContent(
        onNewFamily = onNewFamily,
        onPickFile = { pickLauncher.launch(arrayOf("*/*")) },
    )
    // It is placed after `WelcomeContent`, so its dialogs draw above the cards. `submitPassword`
    // also receives the current `Context`.
    RestoreDialogs(
        step = restore.step.collectAsStateWithLifecycle().value,
        onSubmitPassword = { restore.submitPassword(it, ctx) },
        onConfirm = restore::confirm,
        onNotMe = restore::notMe,
        onDismiss = restore::dismiss,
    )
}

/**
 * It holds no state of its own except the scroll position, so it can be rendered without a view
 * model.
 */
@Composable
fun WelcomeContent(
    onNewFamily: () -> Unit,
    onPickFile: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // The outer column scrolls, so both cards and the hint stay reachable on short screens or
        // with large font sizes.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            PageHeader { Text("开始使用") }
            Column(Modifier.padding(horizontal = 16.dp)) {
                JrxCard(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text("新建我的家庭", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "从填写自己开始，再添加家人。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = onNewFamily,
                        modifier = Modifier.fillMaxWidth(),
                        shape = jrxActionShape(),
                    ) { Text("新建家庭") }
                }
                JrxCard(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text("用已有资料开始", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "家人发来的共享文件，或你自己的备份。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = onPickFile,
                        modifier = Modifier.fillMaxWidth(),
                        shape = jrxActionShape(),
                    ) { Text("选择文件") }
                }
                // This hint describes how to open a file shared through a chat app directly into
                // this app, without using the picker button.
                Text(
                    "家人用微信发来的文件：在微信里点开文件 → 右上角“…” → “用其他应用打开” → 选择“家人侠”。",
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
