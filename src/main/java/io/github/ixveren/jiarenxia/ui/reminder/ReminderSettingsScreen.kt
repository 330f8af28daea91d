/*
 * Renders the reminder settings page. The screen entry reads the view model's nullable UI state
 * and passes a stateless content composable the saved values plus callbacks that write changes
 * back. Switching any category on also asks for notification permission. Each category's time is
 * held as minutes since midnight: tapping it records which category one shared dialog edits, and
 * confirming turns the picked hour and minute back into a minute of day for that category's
 * setter. A helper at the end builds the tomb-day summary text.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalFlorist
import androidx.compose.material.icons.rounded.Medication
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.domain.tomb.TombDay
import io.github.ixveren.jiarenxia.reminder.ReminderTiming
import io.github.ixveren.jiarenxia.ui.common.rememberNotificationPermissionRequester
import io.github.ixveren.jiarenxia.ui.mine.RowDivider
import io.github.ixveren.jiarenxia.ui.mine.SettingsGroup
import io.github.ixveren.jiarenxia.ui.mine.SettingsHint
import io.github.ixveren.jiarenxia.ui.mine.SettingsNavRow
import io.github.ixveren.jiarenxia.ui.mine.SettingsScaffold
import io.github.ixveren.jiarenxia.ui.mine.SettingsSwitchRow

@Composable
fun ReminderSettingsScreen(
    onBack: () -> Unit,
    onOpenTombSettings: () -> Unit = {},
    onOpenHomeSettings: () -> Unit = {},
    viewModel: ReminderSettingsViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so updates stop while the screen is in the background;
    // null here means the saved settings have not arrived yet.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // Remembered once, so every switch callback below shares the same requester.
    val requester = rememberNotificationPermissionRequester()
    // The switches show once the saved settings are read, so a quick tap never flips a built-in default.
    val state = ui ?: return
    // Each enable callback saves the new value first and asks for permission only when switching
    // on, so turning a category off never prompts. Minute callbacks go straight to the view model,
    // and the shown times change only when its state emits again.
    ReminderSettingsContent(
        state = state,
        onBack = onBack,
        onBirthdayEnabled = { on ->
            viewModel.setBirthdayEnabled(on)
            if (on) requester.request()
        },
        onTaskEnabled = { on ->
            viewModel.setTaskEnabled(on)
            if (on) requester.request()
        },
        onContactEnabled = { on ->
            viewModel.setContactEnabled(on)
            if (on) requester.request()
        },
        onTombEnabled = { on ->
            viewModel.setTombEnabled(on)
            if (on) requester.request()
        },
        onMedEnabled = { on ->
            viewModel.setMedEnabled(on)
            if (on) requester.request()
        },
        onMedOnTimeEnabled = { on ->
            viewModel.setMedOnTimeEnabled(on)
            if (on) requester.request()
        },
        onBirthdayMinute = viewModel::setBirthdayMinute,
        onTaskMinute = viewModel::setTaskMinute,
        onContactMinute = viewModel::setContactMinute,
        onTombMinute = viewModel::setTombMinute,
        onMedMinute = viewModel::setMedMinute,
        onOpenTombSettings = onOpenTombSettings,
        onOpenHomeSettings = onOpenHomeSettings,
    )
}

/**
 * Stateless apart from which time dialog is open: every value comes from state and every change
 * leaves through a callback. Callbacks default to no-ops, so a caller can pass only the ones it
 * needs.
 */
@Composable
fun ReminderSettingsContent(
    state: ReminderSettingsUi,
    onBack: () -> Unit,
    onBirthdayEnabled: (Boolean) -> Unit = {},
    onTaskEnabled: (Boolean) -> Unit = {},
    onContactEnabled: (Boolean) -> Unit = {},
    onTombEnabled: (Boolean) -> Unit = {},
    onMedEnabled: (Boolean) -> Unit = {},
    onMedOnTimeEnabled: (Boolean) -> Unit = {},
    onBirthdayMinute: (Int) -> Unit = {},
    onTaskMinute: (Int) -> Unit = {},
    onContactMinute: (Int) -> Unit = {},
    onTombMinute: (Int) -> Unit = {},
    onMedMinute: (Int) -> Unit = {},
    onOpenTombSettings: () -> Unit = {},
    onOpenHomeSettings: () -> Unit = {},
) {
    // Null means no dialog is showing. One dialog serves all five categories, and this value picks
    // whose title, time and setter it uses. Plain remember keeps it across recompositions only,
    // not across a configuration change.
    var timeTarget by remember { mutableStateOf<ReminderTimeTarget?>(null) }

    SettingsScaffold(title = "提醒设置", onBack = onBack) {
        SettingsGroup("每天什么时候提醒") {
            // The trailing time is clickable only while its switch is on, so a disabled category
            // cannot open the time dialog.
            SettingsSwitchRow(
                title = "生日与纪念日",
                checked = state.birthdayEnabled,
                onCheckedChange = onBirthdayEnabled,
                icon = Icons.Rounded.NotificationsActive,
                trailing = {
                    ReminderTimeText(
                        enabled = state.birthdayEnabled,
                        minuteOfDay = state.birthdayMinute,
                        onClick = { timeTarget = ReminderTimeTarget.BIRTHDAY },
                    )
                },
            )
            RowDivider()
            SettingsSwitchRow(
                title = "家庭事项",
                checked = state.taskEnabled,
                onCheckedChange = onTaskEnabled,
                icon = Icons.Rounded.EventAvailable,
                trailing = {
                    ReminderTimeText(
                        enabled = state.taskEnabled,
                        minuteOfDay = state.taskMinute,
                        onClick = { timeTarget = ReminderTimeTarget.TASK },
                    )
                },
            )
            RowDivider()
            SettingsSwitchRow(
                title = "联系家人",
                checked = state.contactEnabled,
                onCheckedChange = onContactEnabled,
                icon = Icons.Rounded.Call,
                trailing = {
                    ReminderTimeText(
                        enabled = state.contactEnabled,
                        minuteOfDay = state.contactMinute,
                        onClick = { timeTarget = ReminderTimeTarget.CONTACT },
                    )
                },
            )
            RowDivider()
            SettingsSwitchRow(
                title = "上坟提醒",
                checked = state.tombEnabled,
                onCheckedChange = onTombEnabled,
                icon = Icons.Rounded.LocalFlorist,
                trailing = {
                    ReminderTimeText(
                        enabled = state.tombEnabled,
                        minuteOfDay = state.tombMinute,
                        onClick = { timeTarget = ReminderTimeTarget.TOMB },
                    )
                },
            )
            RowDivider()
            SettingsSwitchRow(
                title = "用药提醒",
                subtitle = "疗程到期与续药",
                checked = state.medEnabled,
                onCheckedChange = onMedEnabled,
                icon = Icons.Rounded.Medication,
                trailing = {
                    ReminderTimeText(
                        enabled = state.medEnabled,
                        minuteOfDay = state.medMinute,
                        onClick = { timeTarget = ReminderTimeTarget.MED },
                    )
                },
            )
            RowDivider()
            // This row has no time of its own and is disabled while medicine reminders are off;
            // this screen leaves its stored value unchanged in that case.
            SettingsSwitchRow(
                title = "按时吃提醒",
                subtitle = "到点提醒吃药，默认只提醒“我”的药",
                checked = state.medOnTimeEnabled,
                onCheckedChange = onMedOnTimeEnabled,
                enabled = state.medEnabled,
            )
        }

        // Text only; the independence it describes is not enforced here.
        SettingsHint("五类各管各的：关掉一类不影响其他四类。逾期的事项只置顶标红，不再反复发通知。")

        SettingsGroup("上坟提醒") {
            // The summary text is computed elsewhere and only displayed here; tombDaysSummary
            // below is one way to build such a string.
            SettingsNavRow(
                icon = Icons.Rounded.LocalFlorist,
                title = "上坟的日子与家人",
                value = state.tombSummary,
                onClick = onOpenTombSettings,
            )
        }

        SettingsGroup("回家看看") {
            SettingsNavRow(
                icon = Icons.Rounded.Home,
                title = "回家看看",
                value = state.homeSummary,
                onClick = onOpenHomeSettings,
            )
        }

        Spacer(Modifier.height(16.dp))
    }

    // Copied into a local because a delegated var cannot be smart-cast to non-null.
    val target = timeTarget
    if (target != null) {
        // These three when expressions have no else branch, so a new ReminderTimeTarget constant
        // will not compile until each one maps it to a title, a time and a setter.
        val title = when (target) {
            ReminderTimeTarget.BIRTHDAY -> "生日与纪念日提醒"
            ReminderTimeTarget.TASK -> "家庭事项提醒"
            ReminderTimeTarget.CONTACT -> "联系提醒"
            ReminderTimeTarget.TOMB -> "上坟提醒"
            ReminderTimeTarget.MED -> "用药提醒"
        }
        val minuteOfDay = when (target) {
            ReminderTimeTarget.BIRTHDAY -> state.birthdayMinute
            ReminderTimeTarget.TASK -> state.taskMinute
            ReminderTimeTarget.CONTACT -> state.contactMinute
            ReminderTimeTarget.TOMB -> state.tombMinute
            ReminderTimeTarget.MED -> state.medMinute
        }
        val onMinuteChange = when (target) {
            ReminderTimeTarget.BIRTHDAY -> onBirthdayMinute
            ReminderTimeTarget.TASK -> onTaskMinute
            ReminderTimeTarget.CONTACT -> onContactMinute
            ReminderTimeTarget.TOMB -> onTombMinute
            ReminderTimeTarget.MED -> onMedMinute
        }
        // Confirm saves through the chosen setter and then clears the target, which closes the
        // dialog; dismiss closes it without saving.
        ReminderTimeDialog(
            title = title,
            initialMinuteOfDay = minuteOfDay,
            onConfirm = { minute ->
                onMinuteChange(minute)
                timeTarget = null
            },
            onDismiss = { timeTarget = null },
        )
    }
}

@Composable
private fun ReminderTimeText(
    enabled: Boolean,
    minuteOfDay: Int,
    onClick: () -> Unit,
) {
    // The stored minute of day is shown through ReminderTiming.format, the same helper for every
    // category.
    Text(
        text = ReminderTiming.format(minuteOfDay),
        modifier = Modifier
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
        style = MaterialTheme.typography.titleMedium,
        color = if (enabled) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}

@Composable
private fun ReminderTimeDialog(
    title: String,
    initialMinuteOfDay: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Splits the stored minute of day into hour and minute to seed the picker.
    val initial = ReminderTiming.timeOf(initialMinuteOfDay)
    // The picker state is remembered without keys, but the dialog leaves composition whenever it
    // closes, so each opening starts from the current saved time.
    val state = rememberTimePickerState(
        initialHour = initial.hour,
        initialMinute = initial.minute,
        is24Hour = true,
    )
    // Confirm packs the picked time back into minutes since midnight, for example 20:30 gives 20 *
    // 60 + 30 = 1230. A 24-hour picker keeps the result between 0 and 1439.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "每天这个时间检查并发出该类提醒",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                // The picker works in 24-hour mode, so its hour is already the hour of the day and
                // needs no AM/PM handling.
                TimePicker(state = state)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(state.hour * 60 + state.minute)
                },
            ) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
    )
}

/** 上坟日期中文短名（设置页摘要用）。 */
private val TOMB_DAY_SHORT = mapOf(
    TombDay.QINGMING to "清明",
    TombDay.ZHONGYUAN to "中元",
    TombDay.HANYI to "寒衣",
    TombDay.CHUXI to "除夕",
    TombDay.DONGZHI to "冬至",
    TombDay.DEATH_DAY to "忌日",
    TombDay.MOURNING to "做七",
)

/**
 * Walks TombDay.entries rather than the set, so names appear in enum declaration order whatever
 * order the set has. Days without a short name are dropped. For {QINGMING} and 3 people the result
 * is "清明 · 3 位家人". If no selected day has a name, the result is "未选择日子" and personCount is
 * ignored.
 */
fun tombDaysSummary(days: Set<TombDay>, personCount: Int): String {
    // takeIf returns null for days not in the set, and mapNotNull skips them along with any day
    // missing from TOMB_DAY_SHORT.
    val names = TombDay.entries.mapNotNull { day -> TOMB_DAY_SHORT[day]?.takeIf { day in days } }
    return if (names.isEmpty()) "未选择日子" else "${names.joinToString("、")} · $personCount 位家人"
}
