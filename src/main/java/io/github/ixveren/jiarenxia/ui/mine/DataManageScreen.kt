/*
 * Builds the data-management settings page and connects its rows to two view models: MineViewModel
 * handles backup export, restore, full clear and reminder checks, and QuickSnapshotViewModel
 * handles quick snapshots, the clear that keeps snapshots, and demo import. The view models
 * publish state flows. Effects keyed on those flows launch system document pickers, show toasts,
 * or call navigation callbacks. Each effect then writes the flag or outcome back to its idle value
 * so the same event does not fire again. DataManageContent only draws rows and reports clicks, and
 * the dialogs below it are driven by local flags and view-model steps.
 */
package io.github.ixveren.jiarenxia.ui.mine

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.BuildConfig
import io.github.ixveren.jiarenxia.ui.backup.BackupExportDialogs
import io.github.ixveren.jiarenxia.ui.backup.BackupExportStep
import io.github.ixveren.jiarenxia.ui.backup.CreateBackupDocument
import io.github.ixveren.jiarenxia.ui.backup.backupFileName
import io.github.ixveren.jiarenxia.ui.backup.lastBackupSubtitle
import io.github.ixveren.jiarenxia.ui.common.ConfirmDialog
import io.github.ixveren.jiarenxia.ui.restore.OpenBackupDocument
import io.github.ixveren.jiarenxia.ui.restore.RestoreDialogs
import io.github.ixveren.jiarenxia.ui.restore.RestoreOutcome

/** 数据管理二级页：备份 / 恢复 / 危险清空（二次确认+输入“清空”）。 */
@Composable
fun DataManageScreen(
    onBack: () -> Unit,
    onDataCleared: () -> Unit,
    onNeedsSelf: () -> Unit,
    onShareImport: () -> Unit,
    // debug：爱心预览回调
    onHeartPreview: (Boolean) -> Unit = {},
    viewModel: MineViewModel = hiltViewModel(),
    snapshotVm: QuickSnapshotViewModel = hiltViewModel(),
) {
    // Shared UI state from MineViewModel. Its lastBackupAt, cleared and message fields drive the
    // subtitle, the navigation after a clear, and the toasts.
    val st by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The full clear takes two stages: showClear1 opens the warning dialog and showClear2 opens
    // the typed confirmation. clearText holds what the user has typed into the second dialog.
    var showClear1 by remember { mutableStateOf(false) }
    var showClear2 by remember { mutableStateOf(false) }
    var clearText by remember { mutableStateOf("") }
    var showClearKeepSnapshots by remember { mutableStateOf(false) }
    var showDemoConfirm by remember { mutableStateOf(false) }

    // 备份导出：SAF 创建目标文档
    val exportLauncher = rememberLauncherForActivityResult(CreateBackupDocument()) { uri ->
        viewModel.backupExport.onTarget(uri, context)
    }
    // The export flow is a step machine inside the view model. The screen only reacts to the step
    // that asks for a target file.
    val backupStep by viewModel.backupExport.step.collectAsStateWithLifecycle()
    // Keyed on the step, so the save-file picker opens once each time the step becomes
    // PickExportTarget. It does not open again on recomposition. The picker's result goes back
    // through onTarget above.
    LaunchedEffect(backupStep) {
        if (backupStep == BackupExportStep.PickExportTarget) {
            exportLauncher.launch(backupFileName())
        }
    }

    // 恢复：SAF 选择备份文件
    val restoreLauncher = rememberLauncherForActivityResult(OpenBackupDocument()) { uri ->
        viewModel.restore.onSource(uri)
    }
    // Restore results arrive as a one-shot outcome. null means there is nothing to handle.
    val restoreOutcome by viewModel.restore.outcome.collectAsStateWithLifecycle()
    // Every non-null outcome is reset to null, which restarts this effect with a null key that
    // does nothing. Without the reset, the same outcome could be handled again. Only
    // RESTORED_WITHOUT_SELF also calls onNeedsSelf after the reset.
    LaunchedEffect(restoreOutcome) {
        when (restoreOutcome) {
            RestoreOutcome.RESTORED_WITHOUT_SELF -> {
                viewModel.restore.outcome.value = null
                onNeedsSelf()
            }
            null -> Unit
            else -> viewModel.restore.outcome.value = null
        }
    }
    // Set when the file chosen for restore is a shared package rather than a personal backup.
    val shareDetected by viewModel.restore.shareDetected.collectAsStateWithLifecycle()
    // The flag is cleared before onShareImport runs, so returning to this screen does not send the
    // user to share import again.
    LaunchedEffect(shareDetected) {
        if (shareDetected) {
            viewModel.restore.shareDetected.value = false
            onShareImport() // 恢复入口收到共享包 → 转共享导入
        }
    }
    // 清空成功/一次性消息
    LaunchedEffect(st.cleared) { if (st.cleared) onDataCleared() }
    // Shows each message once as a short toast. onMessageShown lets the view model clear it so the
    // same text is not toasted again.
    LaunchedEffect(st.message) {
        st.message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.onMessageShown() }
    }

    // 快速存档状态
    val testToolsEnabled by snapshotVm.testToolsEnabled.collectAsStateWithLifecycle()
    // Snapshot list, dialog visibility, pending restore target, busy flag, outcome, cleared flag
    // and message all come from QuickSnapshotViewModel and feed QuickSnapshotDialogs and the
    // effects below.
    val snapList by snapshotVm.snapshots.collectAsStateWithLifecycle()
    val snapListOpen by snapshotVm.listOpen.collectAsStateWithLifecycle()
    val snapPending by snapshotVm.pendingRestore.collectAsStateWithLifecycle()
    val snapBusy by snapshotVm.busy.collectAsStateWithLifecycle()
    val snapOutcome by snapshotVm.outcome.collectAsStateWithLifecycle()
    val snapCleared by snapshotVm.cleared.collectAsStateWithLifecycle()
    val snapMessage by snapshotVm.message.collectAsStateWithLifecycle()
    // Same consume-then-act pattern as the backup restore outcome, but the reset goes through
    // onOutcomeConsumed.
    LaunchedEffect(snapOutcome) {
        when (snapOutcome) {
            RestoreOutcome.RESTORED_WITHOUT_SELF -> {
                snapshotVm.onOutcomeConsumed()
                onNeedsSelf() // 同备份恢复处理
            }
            null -> Unit
            else -> snapshotVm.onOutcomeConsumed()
        }
    }
    // The cleared flag is written back to false before onDataCleared runs, so the callback fires
    // once per clear.
    LaunchedEffect(snapCleared) { if (snapCleared) { snapshotVm.cleared.value = false; onDataCleared() } }
    LaunchedEffect(snapMessage) {
        snapMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); snapshotVm.onMessageShown() }
    }

    // 内测工具：debug 构建或已开启测试工具时可见
    val testToolsVisible = BuildConfig.DEBUG || testToolsEnabled

    DataManageContent(
        lastBackupAt = st.lastBackupAt,
        testToolsVisible = testToolsVisible,
        onBack = onBack,
        onBackup = viewModel.backupExport::start,
        onRestore = { restoreLauncher.launch(arrayOf("*/*")) },
        onClearRequest = { showClear1 = true },
        onQuickSave = snapshotVm::save,
        onQuickRestore = snapshotVm::openList,
        onClearKeepSnapshots = { showClearKeepSnapshots = true },
        onImportDemo = { showDemoConfirm = true },
        onDebugCheck = { viewModel.debugCheckReminders(); Toast.makeText(context, "已触发一次检查", Toast.LENGTH_SHORT).show() },
        // debug：预览爱心动画
        onHeartPreview = onHeartPreview,
    )

    // First stage of the full clear. Confirming only moves on to the typed confirmation, and
    // nothing is deleted yet.
    if (showClear1) {
        ConfirmDialog(
            text = "将删除全部人物、关系、头像与设置，且无法恢复。",
            confirmText = "继续",
            onConfirm = { showClear1 = false; showClear2 = true },
            onDismiss = { showClear1 = false },
        )
    }
    if (showClear2) {
        // Every way out of this dialog resets clearText, so reopening it starts with an empty
        // field.
        AlertDialog(
            onDismissRequest = { showClear2 = false; clearText = "" },
            title = { Text("最终确认") },
            text = {
                Column {
                    Text("请输入“清空”确认")
                    // The confirm button below is enabled only when this text exactly equals "清空".
                    // Text with extra spaces or a partial word leaves it disabled.
                    OutlinedTextField(value = clearText, onValueChange = { clearText = it }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = clearText == "清空",
                    onClick = { showClear2 = false; clearText = ""; viewModel.clearAllData() },
                ) { Text("清空", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showClear2 = false; clearText = "" }) { Text("取消") } },
        )
    }
    // 保留快速存档的清空：单步 ConfirmDialog，确认即执行
    if (showClearKeepSnapshots) {
        // Unlike the full clear, this path has no typed confirmation. Confirming calls
        // clearDataKeepSnapshots at once, and completion is reported through snapCleared.
        ConfirmDialog(
            text = "将删除全部人物、关系与设置，但保留快速存档。",
            confirmText = "清空",
            onConfirm = { showClearKeepSnapshots = false; snapshotVm.clearDataKeepSnapshots() },
            onDismiss = { showClearKeepSnapshots = false },
        )
    }

    // 一键导入明朝朱棣一家演示数据：覆盖式单步确认。
    if (showDemoConfirm) {
        // The import overwrites current data after one confirmation. The context is passed to
        // importDemoFamily.
        ConfirmDialog(
            text = "将导入明朝朱棣一家 65 位演示家人，覆盖当前全部数据。",
            confirmText = "导入",
            onConfirm = { showDemoConfirm = false; snapshotVm.importDemoFamily(context) },
            onDismiss = { showDemoConfirm = false },
        )
    }

    // 备份导出弹框
    BackupExportDialogs(
        step = backupStep,
        onSubmitPassword = { viewModel.backupExport.submitPassword(it) },
        onDismiss = viewModel.backupExport::dismiss,
    )

    // 恢复弹框
    val restoreStep by viewModel.restore.step.collectAsStateWithLifecycle()
    // Restore dialogs are driven by the view model's step. Only password submission receives the
    // context.
    RestoreDialogs(
        step = restoreStep,
        onSubmitPassword = { pwd -> viewModel.restore.submitPassword(pwd, context) },
        onConfirm = viewModel.restore::confirm,
        onNotMe = viewModel.restore::notMe,
        onDismiss = viewModel.restore::dismiss,
    )

    // Picking a snapshot calls askRestore, and the restore runs only after onConfirmRestore.
    QuickSnapshotDialogs(
        listOpen = snapListOpen,
        snapshots = snapList,
        pendingRestore = snapPending,
        busy = snapBusy,
        onPick = snapshotVm::askRestore,
        onConfirmRestore = snapshotVm::confirmRestore,
        onDismissList = snapshotVm::dismissList,
    )
}

/** 无状态内容，参数平铺。 */
@Composable
fun DataManageContent(
    lastBackupAt: Long? = null,
    testToolsVisible: Boolean = false,
    onBack: () -> Unit,
    onBackup: () -> Unit = {},
    onRestore: () -> Unit = {},
    onClearRequest: () -> Unit = {},
    onQuickSave: () -> Unit = {},
    onQuickRestore: () -> Unit = {},
    onClearKeepSnapshots: () -> Unit = {},
    onImportDemo: () -> Unit = {},
    onDebugCheck: () -> Unit = {},
    onHeartPreview: (Boolean) -> Unit = {},
) {
    // Stateless page content. Every action is reported through the callbacks, and only the
    // visibility of the test and debug sections depends on the parameters and the build type.
    SettingsScaffold(title = "数据管理", onBack = onBack) {
        SettingsGroup(title = "备份与恢复") {
            // The subtitle is built by appending the password note to lastBackupSubtitle, which
            // receives lastBackupAt as is, including null.
            SettingsNavRow(
                icon = Icons.Rounded.Backup,
                title = "备份到文件",
                subtitle = lastBackupSubtitle(lastBackupAt) + " · 需设置密码",
                onClick = onBackup,
            )
            RowDivider()
            SettingsNavRow(
                icon = Icons.Rounded.Restore,
                title = "从备份恢复",
                subtitle = "打开以前保存的备份文件",
                onClick = onRestore,
            )
        }
        // Explains that backups are personal copies and points users to the family page for
        // sharing.
        SettingsHint("备份是给自己留一份副本，文件由你自己保管。想发给家人，请用 家庭页 → 共享与连接。")
        SettingsGroup(title = "高级操作") {
            SettingsNavRow(
                icon = Icons.Rounded.DeleteForever,
                title = "清空所有数据",
                subtitle = "需手动输入「清空」确认",
                destructive = true,
                onClick = onClearRequest,
            )
        }
        // Warning placed under the destructive group.
        SettingsHint("清空后无法恢复，请先备份。")
        // 测试工具：快速存档 / 保留存档清空 / 导入演示
        if (testToolsVisible) {
            // Small gap that separates the test tools card from the hint above.
            Spacer(Modifier.height(4.dp))
            TestToolsCard(
                onQuickSave = onQuickSave,
                onQuickRestore = onQuickRestore,
                onClearKeepSnapshots = onClearKeepSnapshots,
                onImportDemo = onImportDemo,
            )
        }
        // 调试入口：仅 debug 构建显示
        if (BuildConfig.DEBUG) {
            // Shown in any debug build, independent of testToolsVisible. A release build with test
            // tools enabled shows the test card but not this group.
            SettingsGroup(title = "调试（仅 debug 构建）") {
                SettingsNavRow(
                    icon = Icons.Rounded.NotificationsActive,
                    title = "立即检查提醒",
                    onClick = onDebugCheck,
                )
                RowDivider()
                // The left-half preview passes true to onHeartPreview and the right-half preview
                // below passes false.
                SettingsNavRow(
                    icon = Icons.Rounded.Favorite,
                    title = "预览半颗心（左）",
                    onClick = { onHeartPreview(true) },
                )
                RowDivider()
                SettingsNavRow(
                    icon = Icons.Rounded.FavoriteBorder,
                    title = "预览半颗心（右）",
                    onClick = { onHeartPreview(false) },
                )
            }
        }
        // Bottom padding after the last visible section.
        Spacer(Modifier.height(16.dp))
    }
}
