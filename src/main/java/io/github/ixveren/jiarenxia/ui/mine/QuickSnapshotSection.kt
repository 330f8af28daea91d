/*
 * Compose UI for a test-tools card and the quick-snapshot dialogs. The card only forwards clicks
 * to caller-supplied callbacks. The dialogs hold no state of their own: the caller owns listOpen,
 * pendingRestore and busy, and drives the flow from listing snapshots to picking one to confirming
 * the restore by changing those values. While busy is true, every button, row and outside-tap
 * dismissal in the dialogs is disabled.
 */
package io.github.ixveren.jiarenxia.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.ixveren.jiarenxia.BuildConfig
import io.github.ixveren.jiarenxia.data.backup.QuickSnapshotStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each row applies padding after clickable, so the whole padded strip, not just the text, is the
 * tap target. onImportDemo defaults to a no-op so callers without demo data can omit it.
 */
@Composable
fun TestToolsCard(
    onQuickSave: () -> Unit,
    onQuickRestore: () -> Unit,
    onClearKeepSnapshots: () -> Unit,
    onImportDemo: () -> Unit = {},
) = MineCard {
    CardRow(Icons.Rounded.Science, "测试工具")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onQuickSave)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { Text("快速存档") }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onQuickRestore)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { Text("快速读档") }
    // BuildConfig.DEBUG is a build-time constant, so release builds never render this row and
    // never call onImportDemo.
    if (BuildConfig.DEBUG) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onImportDemo)
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("导入演示家庭")
                Text(
                    "明朝朱棣一家 65 人（合成演示数据）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClearKeepSnapshots)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { Text("清空数据但保留存档") }
    Spacer(Modifier.height(4.dp))
    // Warns that snapshots live only in this install's data, and points users to file backup for
    // anything long-lived.
    Text(
        "存档只在本机有效：覆盖安装后仍可用，卸载、清除应用数据或在 debug 与正式版之间互换后都会丢失；长期保存请用“备份到文件”。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * At most one dialog shows at a time, because the list requires pendingRestore to be null and the
 * confirmation requires it to be non-null.
 */
@Composable
fun QuickSnapshotDialogs(
    listOpen: Boolean,
    snapshots: List<QuickSnapshotStore.Snapshot>,
    pendingRestore: QuickSnapshotStore.Snapshot?,
    busy: Boolean,
    onPick: (QuickSnapshotStore.Snapshot) -> Unit,
    onConfirmRestore: () -> Unit,
    onDismissList: () -> Unit,
) {
    if (listOpen && pendingRestore == null) {
        // Dismiss requests from back or outside taps are ignored while busy, so an operation in
        // progress cannot lose its dialog.
        AlertDialog(
            onDismissRequest = { if (!busy) onDismissList() },
            title = { Text("快速存档") },
            text = {
                if (snapshots.isEmpty()) {
                    Text("还没有快速存档")
                } else {
                    // heightIn(max = 320.dp) with verticalScroll caps the dialog's height, so a
                    // long snapshot list scrolls instead of pushing the buttons off screen.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // Picking a row only reports the snapshot through onPick. The confirmation
                        // appears once the caller sets pendingRestore.
                        snapshots.forEach { s ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !busy) { onPick(s) }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column {
                                    Text(formatSnapshotTime(s.createdAt))
                                    // The "me" suffix is appended only when selfName is non-null.
                                    // For example, 65 persons, 80 relationships and a null
                                    // selfName render as "65 人 · 80 条关系".
                                    Text(
                                        "${s.persons} 人 · ${s.relationships} 条关系" +
                                            (s.selfName?.let { " · 我：$it" } ?: ""),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = onDismissList, enabled = !busy) { Text("关闭") }
            },
        )
    }
    // This check ignores listOpen, so the confirmation stays up until the caller clears
    // pendingRestore. Both Cancel and outside taps call only onDismissList, so that callback must
    // clear pendingRestore or the dialog persists.
    if (pendingRestore != null) {
        AlertDialog(
            onDismissRequest = { if (!busy) onDismissList() },
            title = { Text("确认快速读档") },
            text = {
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        Spacer(Modifier.width(12.dp))
                        Text("正在恢复…")
                    }
                } else {
                    Text(
                        "${formatSnapshotTime(pendingRestore.createdAt)}" +
                            "（${pendingRestore.persons} 人）\n\n" +
                            "将用这份存档覆盖当前全部数据。",
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = onConfirmRestore, enabled = !busy) { Text("覆盖并读档") }
            },
            dismissButton = {
                TextButton(onClick = onDismissList, enabled = !busy) { Text("取消") }
            },
        )
    }
}

/**
 * Builds a fresh formatter on each call using the default locale and time zone. Minute precision
 * drops seconds, so two snapshots taken in the same minute show identical labels.
 */
private fun formatSnapshotTime(epochMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        .format(Date(epochMs))
