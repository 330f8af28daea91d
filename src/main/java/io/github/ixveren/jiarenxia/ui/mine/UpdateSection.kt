/*
 * Compose UI for an opt-in update check over the network: a switch card that only turns on after a
 * consent dialog, a host that shows release prompts emitted by UpdateViewModel, and shared dialogs
 * for check results, errors, download progress and the finished package. The view model's flows
 * hold all persistent state, and these composables read them and call its methods. Each button
 * first clears the state of its own dialog and then starts the next action. Both UpdateSection and
 * UpdatePromptHost embed UpdateDialogs, so a download started from either shows its progress and
 * result dialogs.
 */
package io.github.ixveren.jiarenxia.ui.mine

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import io.github.ixveren.jiarenxia.data.update.LatestRelease
import io.github.ixveren.jiarenxia.data.update.UpdateDownloader
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import java.util.Locale

@Composable
fun UpdateSection(vm: UpdateViewModel = hiltViewModel()) {
    val enabled by vm.enabled.collectAsStateWithLifecycle()
    // Only turning the switch on goes through consent. Turning it off calls setEnabled(false)
    // directly, with no dialog.
    var showConsent by remember { mutableStateOf(false) }
    // The switch shows vm.enabled, not the tap itself, so tapping it on leaves it off until
    // enableAndCheck changes that flow.
    UpdateSwitchCard(
        enabled = enabled,
        onCheckedChange = remember(vm) {
            { want: Boolean ->
                if (want) showConsent = true else vm.setEnabled(false)
            }
        },
    )
    if (showConsent) {
        UpdateConsentDialog(
            onEnable = remember(vm) {
                {
                    // The dialog closes before enableAndCheck runs, so enabling and the first
                    // check happen only after the user confirms.
                    showConsent = false
                    vm.enableAndCheck()
                }
            },
            onDownloadPage = remember(vm) { vm::openDownloadPage },
            onDismiss = remember { { showConsent = false } },
        )
    }
    UpdateDialogs(vm)
}

@Composable
fun UpdateConsentDialog(onEnable: () -> Unit, onDownloadPage: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("开启联网检查更新？") },
        text = {
            Text(
                "开启后，应用可能在首页自动检查新版本。" +
                    "这会向 GitHub Releases 公共接口发送请求，GitHub 可看到访问 IP 与时间。" +
                    "如有新版本，可在弹窗中直接下载安装包；也可手动改走本地下载，" +
                    "过程不经本 App 传输。可随时在本页关闭。",
            )
        },
        confirmButton = {
            TextButton(onClick = onEnable) { Text("开启并检查已发布版本") }
        },
        dismissButton = {
            Row {
                // onDismiss runs before onDownloadPage, so the dialog closes and the download page
                // opens while the check setting stays off.
                val onDownload = remember(onDismiss, onDownloadPage) {
                    {
                        onDismiss()
                        onDownloadPage()
                    }
                }
                TextButton(onClick = onDownload) { Text("去下载") }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
    )
}

/**
 * Shows a "new version found" dialog whenever [UpdateViewModel.updatePrompt] emits a release,
 * offering to skip this version, postpone, or download it right away.
 */
@Composable
fun UpdatePromptHost(vm: UpdateViewModel = hiltViewModel()) {
    // Each emission from updatePrompt replaces this local value, and setting it to null hides the
    // dialog.
    var prompt by remember { mutableStateOf<LatestRelease?>(null) }
    // Keyed on Unit, so a single collector runs for as long as this host stays in composition.
    LaunchedEffect(Unit) { vm.updatePrompt.collect { prompt = it } }
    prompt?.let { release ->
        AlertDialog(
            onDismissRequest = remember(vm) {
                {
                    // Clears the local dialog and tells the view model about the dismissal, the
                    // same as the "稍后" button.
                    prompt = null
                    vm.dismissUpdatePrompt()
                }
            },
            title = { Text("发现新版本 ${release.versionName}") },
            text = {
                val notes = if (release.notes.isNotBlank()) release.notes + "\n\n" else ""
                val sizeMb = String.format(Locale.US, "%.1f", release.sizeBytes / 1_048_576f)
                Text(
                    "${notes}当前 ${BuildConfig.VERSION_NAME}，安装包 $sizeMb MB",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = remember(vm, release) {
                        {
                            prompt = null
                            vm.dismissUpdatePrompt()
                            // The prompt is cleared before the download starts, so the progress
                            // dialog from the UpdateDialogs below takes its place.
                            vm.startDownload(release)
                        }
                    },
                ) { Text("立即更新") }
            },
            dismissButton = {
                Row {
                    TextButton(
                        onClick = remember(vm, release) {
                            {
                                prompt = null
                                // Skipping calls skipVersion instead of dismissUpdatePrompt.
                                vm.skipVersion(release)
                            }
                        },
                    ) { Text("跳过此版本") }
                    TextButton(
                        onClick = remember(vm) {
                            {
                                prompt = null
                                vm.dismissUpdatePrompt()
                            }
                        },
                    ) { Text("稍后") }
                }
            },
        )
    }
    // Without this, a download started from the prompt would show no progress, result or toast
    // here.
    UpdateDialogs(vm)
}

/** Result / progress / downloaded dialogs; driven by the shared [UpdateViewModel]. */
@Composable
fun UpdateDialogs(vm: UpdateViewModel) {
    val context = LocalContext.current
    val found by vm.foundRelease.collectAsStateWithLifecycle()
    val error by vm.checkError.collectAsStateWithLifecycle()
    val toast by vm.toast.collectAsStateWithLifecycle()
    val progress by vm.downloadProgress.collectAsStateWithLifecycle()
    val downloaded by vm.downloadedApk.collectAsStateWithLifecycle()

    // The effect restarts whenever toast changes, and null shows nothing. After a message is
    // shown, consumeToast is called.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.consumeToast()
        }
    }

    // Shown while foundRelease is non-null. Both buttons call dismissFound first, then either
    // start the in-app download or open the manual download page.
    found?.let { release ->
        AlertDialog(
            onDismissRequest = vm::dismissFound,
            title = { Text("发现新版本 ${release.versionName}") },
            text = {
                val notes = if (release.notes.isNotBlank()) release.notes + "\n\n" else ""
                val sizeMb = String.format(Locale.US, "%.1f", release.sizeBytes / 1_048_576f)
                Text(
                    "${notes}当前 ${BuildConfig.VERSION_NAME}，安装包 $sizeMb MB",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = remember(vm, release) {
                        {
                            vm.dismissFound()
                            vm.startDownload(release)
                        }
                    },
                ) { Text("下载更新") }
            },
            dismissButton = {
                TextButton(
                    onClick = remember(vm) {
                        {
                            vm.dismissFound()
                            vm.openDownloadPage()
                        }
                    },
                ) { Text("手动下载") }
            },
        )
    }

    // Either button clears the error through dismissError. "手动下载" also opens the download page.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = vm::dismissError,
            title = { Text("检查更新失败") },
            text = { Text(message) },
            confirmButton = {
                TextButton(
                    onClick = remember(vm) {
                        {
                            vm.dismissError()
                            vm.openDownloadPage()
                        }
                    },
                ) { Text("手动下载") }
            },
            dismissButton = {
                TextButton(onClick = remember(vm) { vm::dismissError }) { Text("知道了") }
            },
        )
    }

    progress?.let { p ->
        val total = p.totalBytes
        // With a known positive total, 5_000_000 of 20_000_000 bytes gives 0.25. coerceIn keeps
        // the value within 0–1 even if downloadedBytes passes the total. A null or zero total
        // gives null.
        val fraction = if (total != null && total > 0) {
            (p.downloadedBytes.toFloat() / total).coerceIn(0f, 1f)
        } else {
            null
        }
        // The empty onDismissRequest means back presses and outside taps do nothing, so
        // cancelDownload is the only way out of this dialog while progress is non-null.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("正在下载更新") },
            text = {
                Column {
                    // A null fraction shows the indeterminate bar, because the overall size is
                    // unknown.
                    if (fraction != null) {
                        LinearProgressIndicator(
                            progress = { fraction },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        downloadProgressText(p),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = remember(vm) { vm::cancelDownload }) { Text("取消") }
            },
        )
    }

    downloaded?.let {
        // Shown while downloadedApk is non-null. "安装" hands off to installDownloaded, and closing
        // calls dismissDownloaded.
        AlertDialog(
            onDismissRequest = vm::dismissDownloaded,
            title = { Text("安装包已下载") },
            text = { Text("下载完成，可立即安装新版本。") },
            confirmButton = {
                TextButton(onClick = remember(vm) { vm::installDownloaded }) { Text("安装") }
            },
            dismissButton = {
                TextButton(onClick = remember(vm) { vm::dismissDownloaded }) { Text("关闭") }
            },
        )
    }
}

/**
 * Stateless. It passes the given checked state and callback to SettingsSwitchRow inside a
 * full-width card.
 */
@Composable
fun UpdateSwitchCard(enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    JrxCard(modifier = Modifier.fillMaxWidth()) {
        SettingsSwitchRow(
            title = "联网检查更新",
            subtitle = "开启后仅用于查版本与下载安装包，可随时关闭",
            checked = enabled,
            onCheckedChange = onCheckedChange,
            icon = Icons.Rounded.Wifi,
        )
    }
}

/**
 * Decimal megabytes with one decimal place and a dot separator: 2_500_000 bytes gives "2.5".
 */
private fun formatMegabytes(bytes: Long): String =
    String.format(Locale.US, "%.1f", bytes / 1_000_000.0)

private fun downloadProgressText(p: UpdateDownloader.Progress): String {
    val total = p.totalBytes
    // When the total is null or not positive, only the downloaded amount is shown, e.g. "已下载 2.5
    // MB".
    val head = if (total != null && total > 0) {
        "已下载 ${formatMegabytes(p.downloadedBytes)} MB / 共 ${formatMegabytes(total)} MB"
    } else {
        "已下载 ${formatMegabytes(p.downloadedBytes)} MB"
    }
    // While retrying, the speed is replaced by the attempt number. Otherwise a 1_200_000 B/s speed
    // gives, for example, "已下载 2.5 MB / 共 20.0 MB · 1.2 MB/s".
    return if (p.retrying) {
        "$head · 连接中断，进行第 ${p.attempt} 次尝试…"
    } else {
        "$head · ${formatMegabytes(p.bytesPerSecond)} MB/s"
    }
}
