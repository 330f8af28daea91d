/*
 * Shows the sharing and connect screen and links its rows to MineViewModel. A file picked with the
 * receive row goes to the view model's restore flow. Effects then react to the restore flow's
 * shareDetected, outcome and message states, and each one clears its state after acting so it
 * fires once. The screen opens the wedding words dialog from a local flag and draws RestoreDialogs
 * from the restore step. ShareConnectContent only lays out the rows and passes clicks back through
 * callbacks.
 */
package io.github.ixveren.jiarenxia.ui.mine

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.Share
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
import io.github.ixveren.jiarenxia.domain.ceremony.WeddingWords
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.ui.restore.OpenBackupDocument
import io.github.ixveren.jiarenxia.ui.restore.RestoreDialogs
import io.github.ixveren.jiarenxia.ui.restore.RestoreOutcome

/**
 * 共享与连接页：两张分组卡片——「家庭档案」（分享给家人 / 接收家人分享）与「碰一碰 · 实验功能」（结为夫妻、祝福语）。
 *
 * 接收：选择的文件交给 [MineViewModel] 的恢复流程；若被识别为家人分享，由下方 LaunchedEffect 清旗标并转交 [onShareImport]。
 * 恢复结果缺少「我」时转交 [onNeedsSelf]。
 *
 * 「祝福语」一行回显当前祝福语；点它开 [WeddingWordsDialog] 直改。
 */
@Composable
fun ShareConnectScreen(
    onBack: () -> Unit,
    onShareScope: () -> Unit,
    onShareImport: () -> Unit,
    onTap: (kind: Byte) -> Unit,
    onNeedsSelf: () -> Unit = {},
    viewModel: MineViewModel = hiltViewModel(),
) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current

    val importLauncher = rememberLauncherForActivityResult(contract = OpenBackupDocument()) { uri ->
        viewModel.restore.onSource(uri)
    }
    // 识别到家人分享文件 → 清旗标并转交独立导入页
    val shareDetected by viewModel.restore.shareDetected.collectAsStateWithLifecycle()
    // The flag is set back to false before navigating, so when the effect runs again with false it
    // does nothing, and the import page opens only once for each detection.
    LaunchedEffect(shareDetected) {
        if (shareDetected) {
            viewModel.restore.shareDetected.value = false
            onShareImport()
        }
    }

    // 恢复结果：缺少「我」时清结果并转交 onNeedsSelf；其它非空结果仅清除
    val outcome by viewModel.restore.outcome.collectAsStateWithLifecycle()
    // The outcome is cleared to null on every non-null result, because a state flow drops a value
    // equal to its current one; without the reset, the same outcome coming again would not restart
    // this effect.
    LaunchedEffect(outcome) {
        if (outcome == RestoreOutcome.RESTORED_WITHOUT_SELF) {
            viewModel.restore.outcome.value = null
            onNeedsSelf()
        } else if (outcome != null) {
            viewModel.restore.outcome.value = null
        }
    }
    // 显示提示文案
    val message = ui.message
    // The effect is keyed on the message text, so the same text toasts a second time only if
    // onMessageShown has changed ui.message in between.
    LaunchedEffect(message) {
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.onMessageShown()
        }
    }

    // This is plain remember, so an open dialog is not restored after the activity is recreated.
    var showWeddingWords by remember { mutableStateOf(false) }
    ShareConnectContent(
        weddingWords = WeddingWords.split(ui.weddingWords),
        onBack = onBack,
        onShare = onShareScope,
        onReceive = { importLauncher.launch(arrayOf("*/*")) },
        onTap = onTap,
        onWeddingWordsClick = { showWeddingWords = true },
    )

    // 祝福语编辑
    if (showWeddingWords) {
        // The dialog opens with the saved words split into a pair; saving writes them through
        // setWeddingWords and closes, while dismissing closes without saving.
        WeddingWordsDialog(
            current = WeddingWords.split(ui.weddingWords),
            onSave = {
                viewModel.setWeddingWords(it)
                showWeddingWords = false
            },
            onDismiss = { showWeddingWords = false },
        )
    }

    // 恢复流程的对话框
    val step by viewModel.restore.step.collectAsStateWithLifecycle()
    val restore = viewModel.restore
    // The password callback is passed by position and needs the current context for
    // submitPassword.
    RestoreDialogs(
        step,
        { pw -> viewModel.restore.submitPassword(pw, context) },
        onConfirm = { restore.confirm() },
        onNotMe = { restore.notMe() },
        onDismiss = { restore.dismiss() },
    )
}

/**
 * Holds no state and gets all data and actions as parameters; every one except onBack has a
 * default, with weddingWords falling back to WeddingWords.DEFAULT.
 */
@Composable
fun ShareConnectContent(
    weddingWords: Pair<String, String> = WeddingWords.DEFAULT,
    onBack: () -> Unit,
    onShare: () -> Unit = {},
    onReceive: () -> Unit = {},
    onTap: (kind: Byte) -> Unit = {},
    onWeddingWordsClick: () -> Unit = {},
) {
    SettingsScaffold(title = "共享与连接", onBack = onBack) {
        SettingsHint("和家人一起，把关系补完整。")

        SettingsGroup(title = "家庭档案") {
            SettingsNavRow(
                icon = Icons.Rounded.Share,
                title = "分享给家人",
                subtitle = "选择家人范围，生成共享文件",
                onClick = onShare,
            )
            RowDivider()
            SettingsNavRow(
                icon = Icons.Rounded.Download,
                title = "接收家人分享",
                subtitle = "打开共享文件，预览后合并",
                onClick = onReceive,
            )
        }

        SettingsHint("共享文件带密码，请通过电话等方式单独告诉对方。")

        SettingsGroup(title = "碰一碰 · 实验功能") {
            // Sends the TapProtocol.KIND_SPOUSE byte to onTap, so the caller decides which tap
            // flow to start.
            SettingsNavRow(
                icon = Icons.Rounded.Favorite,
                title = "结为夫妻",
                subtitle = "领证拍照时一碰 · 两家关系合并",
                onClick = { onTap(TapProtocol.KIND_SPOUSE) },
            )
            RowDivider()
            // The value shown on this row is the phrase built from the current pair, so it changes
            // as soon as ui.weddingWords changes.
            SettingsNavRow(
                icon = Icons.Rounded.FormatQuote,
                title = "祝福语",
                value = WeddingWords.phrase(weddingWords),
                onClick = onWeddingWordsClick,
            )
        }

        // Only this hint is tinted, which sets the NFC requirement apart from the two plain hints
        // above.
        SettingsHint("需要两部带 NFC 的安卓手机；如果连接不上，请按提示交换连接方式。", tinted = true)

        Spacer(Modifier.height(16.dp))
    }
}
