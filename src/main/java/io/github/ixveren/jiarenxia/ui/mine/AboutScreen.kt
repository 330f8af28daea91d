/*
 * Builds the settings "Help & About" page and the intents it launches. AboutScreen only wires the
 * Hilt view model's version-tap handler and an empty update slot into AboutContent. AboutContent
 * lays out an identity card, a group of navigation rows, a hint and a bottom snackbar host, and
 * keeps the changelog dialog's visibility in remembered state. Row clicks either call the caller's
 * callbacks or the top-level helpers that start mail, browser or share activities. Each helper
 * catches ActivityNotFoundException and falls back to a clipboard copy or a Toast, while the
 * guardian row checks openGuardianPage's boolean result and shows a snackbar.
 */
package io.github.ixveren.jiarenxia.ui.mine

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import io.github.ixveren.jiarenxia.BuildConfig
import io.github.ixveren.jiarenxia.R
import io.github.ixveren.jiarenxia.ui.common.openGuardianPage
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import kotlinx.coroutines.launch

/**
 * One mailbox value feeds the mailto URI, EXTRA_EMAIL, the feedback row subtitle and the clipboard
 * fallback, so editing it changes all four together.
 */
private const val FEEDBACK_MAILBOX = "feedback@family-app.example"
private const val SITE_URL = "https://family-app.example"
private const val DOWNLOAD_URL = "https://family-app.example/download"

/**
 * 设置 ▸ 帮助与关于 —— 新手引导、更新日志、隐私说明、反馈、官网、守护侠与推荐给家人。
 * 版本号点击交给 Hilt 注入的 ViewModel。
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onPrivacy: () -> Unit,
    onIntro: () -> Unit,
    snapshotVm: QuickSnapshotViewModel = hiltViewModel(),
) {
    // remember keyed on snapshotVm keeps one function reference across recompositions and
    // refreshes it only when the view model instance changes; updateSection is a non-null empty
    // lambda, so the slot is invoked but draws nothing.
    AboutContent(
        onBack = onBack,
        onPrivacy = onPrivacy,
        onIntro = onIntro,
        onVersionTap = remember(snapshotVm) { snapshotVm::onVersionTap },
        updateSection = {},
    )
}

/**
 * All actions arrive as parameters, so this body needs no view model; with the defaults, tapping
 * the version does nothing and no update card is drawn.
 */
@Composable
fun AboutContent(
    onBack: () -> Unit,
    onPrivacy: () -> Unit,
    onIntro: () -> Unit,
    onVersionTap: () -> Unit = {},
    /** 「检查更新」卡片槽位，为 null 时不显示。 */
    updateSection: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    // The flag is held with remember, not rememberSaveable, so an open changelog dialog closes if
    // the activity is recreated.
    var showChangelog by remember { mutableStateOf(false) }
    // The host state and coroutine scope are remembered because the click lambda below is not
    // composable and showSnackbar is a suspend call that needs a scope.
    val snack = remember { SnackbarHostState() }
    val snackScope = rememberCoroutineScope()

    // The outer Box exists so the SnackbarHost can be aligned to the bottom and drawn over the
    // scrolling settings content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SettingsScaffold(title = "帮助与关于", onBack = onBack) {
            Spacer(Modifier.height(10.dp))

            // 身份卡：品牌人物图 + 版本号，版本号可点击（见 onVersionTap）。
            JrxCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_brand_figure),
                        contentDescription = "家人侠",
                        modifier = Modifier.size(48.dp),
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            "家人侠 ${BuildConfig.VERSION_NAME}",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.clickable(onClick = onVersionTap),
                        )
                        Text(
                            "请在手机空间中，给家人留一个位置。",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // 更新卡紧跟身份卡。
            updateSection?.invoke()

            SettingsGroup(null) {
                SettingsNavRow(
                    Icons.Rounded.School, "新手引导", "重看四页介绍",
                    onClick = onIntro,
                )
                RowDivider()
                SettingsNavRow(
                    Icons.Rounded.History, "更新日志", "各版本做了什么",
                    onClick = { showChangelog = true },
                )
                RowDivider()
                SettingsNavRow(
                    Icons.Rounded.Shield, "隐私说明", "默认不联网、不上传、不注册",
                    onClick = onPrivacy,
                )
                RowDivider()
                SettingsNavRow(
                    Icons.Rounded.Email, "问题反馈", FEEDBACK_MAILBOX,
                    onClick = { sendFeedbackMail(context) },
                )
                RowDivider()
                SettingsNavRow(
                    Icons.Rounded.Language, "家人侠官网", "family-app.example",
                    onClick = { openSite(context) },
                )
                // 打不开守护侠页面时用 Snackbar 提示。
                RowDivider()
                SettingsNavRow(
                    Icons.Rounded.Security, "守护侠", "装在独居长辈手机上的守护应用",
                    onClick = {
                        if (!openGuardianPage(context)) {
                            // launch is needed because showSnackbar suspends until the message is
                            // dismissed or times out.
                            snackScope.launch {
                                snack.showSnackbar("打开不了浏览器，请手动访问 family-app.example")
                            }
                        }
                    },
                )
                RowDivider()
                SettingsNavRow(
                    Icons.Rounded.Share, "推荐给家人", "发一条带下载链接的消息",
                    onClick = { shareApp(context) },
                )
            }
            SettingsHint(
                "反馈时说清手机型号和操作步骤，能更快定位问题。",
                top = false,
            )
            Spacer(Modifier.height(16.dp))
        }
        // 操作失败兜底提示；浮在内容底部。
        SnackbarHost(
            snack,
            Modifier.align(Alignment.BottomCenter).padding(16.dp),
        )
    }

    // The dialog's dismiss callback clears the flag, which removes the dialog on the next
    // recomposition.
    if (showChangelog) {
        ChangelogDialog { showChangelog = false }
    }
}

/** 调起邮件客户端写反馈邮件，附收件人、主题与可删改的正文模板；没有邮件客户端时改为复制邮箱。 */
fun sendFeedbackMail(context: Context) {
    // startActivity throws ActivityNotFoundException when no app handles the mailto intent, and
    // that case falls through to copying the mailbox.
    try {
        context.startActivity(buildFeedbackMailIntent())
    } catch (_: ActivityNotFoundException) {
        copyFeedbackMailbox(context)
    }
}

/** 兜底：没有邮件客户端时，把邮箱复制到剪贴板并 Toast 提示。 */
private fun copyFeedbackMailbox(context: Context) {
    // The cast assumes the clipboard service is present; the clip label is the name shown by the
    // system, and the content is the bare mailbox.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("反馈邮箱", FEEDBACK_MAILBOX))
    Toast.makeText(context, "已复制邮箱 $FEEDBACK_MAILBOX", Toast.LENGTH_SHORT).show()
}

/** 反馈邮件意图：mailto: + 主题 + 正文模板。正文模板可删改，附带设备/版本信息。 */
fun buildFeedbackMailIntent(): Intent {
    // The subject embeds the version name; for example, VERSION_NAME "1.2" makes it end with
    // "（v1.2）".
    val subject = "家人侠 问题反馈（v${BuildConfig.VERSION_NAME}）"
    val body = buildFeedbackMailBody()
    return Intent(Intent.ACTION_SENDTO).apply {
        // Uri.encode percent-encodes the subject and body, so spaces, newlines, Chinese text, "&"
        // and "?" cannot split the query; the extras below repeat the same data for clients that
        // read extras instead of the URI.
        data = Uri.parse(
            "mailto:$FEEDBACK_MAILBOX" +
                "?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}",
        )
        putExtra(Intent.EXTRA_EMAIL, arrayOf(FEEDBACK_MAILBOX))
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
    }
}

/**
 * Two prompts, each followed by blank lines for the user's answer, then a separator and
 * auto-filled device lines; for example, SDK_INT 34 with RELEASE "14" yields "Android 14（API 34）".
 */
fun buildFeedbackMailBody(): String =
    "遇到了什么问题：\n\n\n如何复现（在哪一页、做了什么操作）：\n\n\n" +
        "—— 以下由家人侠自动附上，发送前可修改或删除 ——\n" +
        "家人侠版本：${BuildConfig.VERSION_NAME}（versionCode ${BuildConfig.VERSION_CODE}）\n" +
        "手机：${Build.MANUFACTURER} ${Build.MODEL}\n" +
        "系统：Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）"

/** 调起系统浏览器访问家人侠官网；无浏览器则 Toast 提示。 */
private fun openSite(context: Context) {
    try {
        // An ACTION_VIEW intent on an https URI is normally resolved by a browser; when nothing
        // can handle it, the catch shows a short Toast instead.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "没找着浏览器", Toast.LENGTH_SHORT).show()
    }
}

/**
 * 调起系统分享面板，把家人侠的一句话介绍 + 下载链接分享出去。
 * 经典分享意图；无可分享目标时 Toast 提示。
 */
private fun shareApp(context: Context) {
    try {
        val text = "我在用「家人侠」记家里的事：家人生日、纪念日到点提醒，亲戚叫什么自动算，" +
            "家事还能摆上桌面插件。资料只存在本机。免费下载：$DOWNLOAD_URL"
        // A plain-text ACTION_SEND carrying the intro and download link is wrapped in
        // createChooser, so the user always picks the target app from a chooser.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(send, "推荐给家人"))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "没找着可分享的应用", Toast.LENGTH_SHORT).show()
    }
}
