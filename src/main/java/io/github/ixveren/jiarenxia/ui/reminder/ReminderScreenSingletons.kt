/*
 * Holds the reminder screen's fixed Compose slot content as @JvmField lambdas on one object: FAB
 * label, button texts, dialog titles, warning banners, a list header and spacer, and action icons.
 * Callers reuse the same lambda instances instead of building new ones on each recomposition. None
 * of the lambdas captures outside state. They read only string literals, Icons and MaterialTheme,
 * so sharing them is consistent. The receiver type (RowScope, LazyItemScope or none) decides which
 * slot each lambda fits: button or FAB content, LazyList item bodies, or plain dialog and icon
 * slots.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.ui.designsystem.DialogTitle

/**
 * 把不依赖外部可变状态的 slot lambda 钉住同一个实例，每次 recomposition 都复用。
 */
internal object ReminderScreenSingletons {
    // ────── 新建事项 FAB 的内容 ──────
    @JvmField
    val newItemFabContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text("新建事项")
    }

    // ────── TextButton 文本 ──────
    @JvmField
    val gotItButtonText: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    // ────── 生日提醒关闭时的 LazyList item ──────
    @JvmField
    val birthdayWarningItem: @Composable LazyItemScope.() -> Unit = {
        WarningBanner(
            icon = Icons.Rounded.NotificationsOff,
            text = "生日提醒已关闭，点右上角「提醒」可开启",
        )
    }

    /**
     * RowScope label for a button; it carries no click handler, so whatever it leads to comes from
     * the onClick the caller supplies.
     */
    @JvmField
    val goToSettingsText: @Composable RowScope.() -> Unit = {
        Text("去设置")
    }

    // ────── 「今天」分组标题 ──────
    @JvmField
    val todayHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "今天",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    // ────── 家庭事项提醒关闭时的 LazyList item ──────
    @JvmField
    val familyWarningItem: @Composable LazyItemScope.() -> Unit = {
        WarningBanner(
            icon = Icons.Rounded.NotificationsOff,
            text = "家庭事项提醒已关闭，点右上角「提醒」可开启",
        )
    }

    // ────── 列表底部留白 ──────
    @JvmField
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(96.dp))
    }

    // ────── dialog confirmButton / dismissButton ──────
    @JvmField
    val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    /**
     * Renders the same text as dismissButtonText, but the two are distinct instances, so a
     * reference comparison between them is false even though their output matches.
     */
    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    // ────── 记一次联系 dialog title / label ──────
    @JvmField
    val contactDialogTitle: @Composable () -> Unit = {
        DialogTitle(title = "记一次联系")
    }

    /**
     * Has no receiver, so it fits a plain slot such as a text field label. The text calls the note
     * optional, but nothing here enforces that; any check on the entered value happens in the
     * caller.
     */
    @JvmField
    val noteLabel: @Composable () -> Unit = {
        Text("备注（可空）")
    }

    // 空 slot
    @JvmField
    val emptyContent: @Composable () -> Unit = {}

    // ────── 图标 ──────
    @JvmField
    val blessingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Sms,
            contentDescription = "发祝福",
        )
    }

    /**
     * Passes no tint, so the icon takes the content color of its container, which is Material3
     * Icon's default.
     */
    @JvmField
    val callIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Call,
            contentDescription = "拨打",
        )
    }

    /**
     * Reads MaterialTheme.colorScheme.primary inside the lambda body, so the tint follows
     * whichever theme is active where it is composed, even though the lambda instance is shared.
     * Its body matches markDoneIconTinted.
     */
    @JvmField
    val markDoneIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.CheckCircle,
            contentDescription = "标记已办",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    // ────── TextButton 文本 ──────
    @JvmField
    val recordOnceButtonText: @Composable RowScope.() -> Unit = {
        Text("记一次")
    }

    /**
     * Only the label lives here; marking the visit home is done by the onClick the caller
     * supplies.
     */
    @JvmField
    val homeButtonText: @Composable RowScope.() -> Unit = {
        Text("回家了")
    }

    /**
     * Shows the same text as cancelButtonText.
     */
    @JvmField
    val dismissButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    // ────── 新建事项 dialog title ──────
    @JvmField
    val newItemDialogTitle: @Composable () -> Unit = {
        DialogTitle(title = "新建事项")
    }

    // 空 slot
    @JvmField
    val emptyContent2: @Composable () -> Unit = {}

    // ────── 主色着色的图标 ──────
    @JvmField
    val markDoneIconTinted: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.CheckCircle,
            contentDescription = "标记已办",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Same icon and contentDescription as blessingIcon, but tinted with the theme's primary color
     * instead of inheriting the container's content color.
     */
    @JvmField
    val blessingIconTinted: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Sms,
            contentDescription = "发祝福",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Primary-tinted counterpart of callIcon. The contentDescription gives screen readers a label,
     * since the icon appears without text.
     */
    @JvmField
    val callIconTinted: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Call,
            contentDescription = "拨打",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
