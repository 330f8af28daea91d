/*
 * Draws the tomb-visit reminder settings page from a view model state. TombSettingsScreen collects
 * the view model's UI state while the lifecycle is at least STARTED. It passes that state and
 * three view-model setters to TombSettingsContent. Every switch and radio button takes its checked
 * value from that state and only reports taps through callbacks, so a toggle shows its new
 * position only after the view model emits new state. The only state held locally is whether the
 * Zhongyuan day dialog is open.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.domain.tomb.TombDay
import io.github.ixveren.jiarenxia.domain.tomb.TombMourner
import io.github.ixveren.jiarenxia.ui.mine.RowDivider
import io.github.ixveren.jiarenxia.ui.mine.SettingsGroup
import io.github.ixveren.jiarenxia.ui.mine.SettingsHint
import io.github.ixveren.jiarenxia.ui.mine.SettingsNavRow
import io.github.ixveren.jiarenxia.ui.mine.SettingsScaffold
import io.github.ixveren.jiarenxia.ui.mine.SettingsSwitchRow

/**
 * 上坟提醒设置页：
 *   - 清明 / 中元 / 寒衣 / 除夕 / 冬至 / 忌日 / 做七与百日的提醒开关 + 中元节按哪天选项
 *   - 「给谁上坟」：逐个已故家人的开关。
 */
@Composable
fun TombSettingsScreen(
    onBack: () -> Unit,
    viewModel: TombSettingsViewModel = hiltViewModel(),
) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    TombSettingsContent(
        state = ui,
        onBack = onBack,
        onDayEnabled = viewModel::setDayEnabled,
        onZhongyuanDay = viewModel::setZhongyuanDay,
        onPersonTomb = viewModel::setPersonTomb,
    )
}

/**
 * Holds no state of its own apart from the dialog flag. The callbacks default to no-ops, so it can
 * be called with only state and onBack.
 */
@Composable
fun TombSettingsContent(
    state: TombSettingsUi,
    onBack: () -> Unit,
    onDayEnabled: (TombDay, Boolean) -> Unit = { _, _ -> },
    onZhongyuanDay: (Int) -> Unit = {},
    onPersonTomb: (Boolean, String) -> Unit = { _, _ -> },
) {
    // This uses remember, not rememberSaveable, so an open dialog is not restored after the
    // activity is recreated.
    var zhongyuanDialog by remember { mutableStateOf(false) }

    SettingsScaffold(title = "上坟提醒", onBack = onBack) {
        SettingsGroup(title = "哪些日子提醒") {
            DaySwitch(
                title = "清明节",
                subtitle = "提前 7 天和前一天提醒",
                checked = TombDay.QINGMING in state.days,
                onCheckedChange = { onDayEnabled(TombDay.QINGMING, it) },
            )
            RowDivider()
            // A zhongyuanDay of 14 shows 十四. Any other value, including 15, shows 十五.
            DaySwitch(
                title = "中元节",
                subtitle = "农历七月" + (if (state.zhongyuanDay == 14) "十四" else "十五") + " · 提前 3 天和当天提醒",
                checked = TombDay.ZHONGYUAN in state.days,
                onCheckedChange = { onDayEnabled(TombDay.ZHONGYUAN, it) },
            )
            RowDivider()
            // This row changes nothing by itself; it only opens the dialog below. Its value text
            // uses the same rule: 14 gives 七月十四, anything else gives 七月十五.
            SettingsNavRow(
                icon = Icons.Rounded.Tune,
                title = "中元节按哪天",
                value = if (state.zhongyuanDay == 14) "七月十四" else "七月十五",
                onClick = { zhongyuanDialog = true },
            )
            RowDivider()
            DaySwitch(
                title = "寒衣节",
                subtitle = "农历十月初一 · 提前 3 天和当天提醒",
                checked = TombDay.HANYI in state.days,
                onCheckedChange = { onDayEnabled(TombDay.HANYI, it) },
            )
            RowDivider()
            DaySwitch(
                title = "除夕",
                subtitle = "前一天和当天提醒",
                checked = TombDay.CHUXI in state.days,
                onCheckedChange = { onDayEnabled(TombDay.CHUXI, it) },
            )
            RowDivider()
            DaySwitch(
                title = "冬至",
                subtitle = "提前 3 天和当天提醒",
                checked = TombDay.DONGZHI in state.days,
                onCheckedChange = { onDayEnabled(TombDay.DONGZHI, it) },
            )
            RowDivider()
            DaySwitch(
                title = "忌日",
                subtitle = "每位家人提前几天提醒，在其详情页设置",
                checked = TombDay.DEATH_DAY in state.days,
                onCheckedChange = { onDayEnabled(TombDay.DEATH_DAY, it) },
            )
            RowDivider()
            DaySwitch(
                title = "做七与百日",
                subtitle = "按忌日推算头七、三七、五七、七七和百日，需填写去世年份",
                checked = TombDay.MOURNING in state.days,
                onCheckedChange = { onDayEnabled(TombDay.MOURNING, it) },
            )
        }
        SettingsHint(text = "节日日期每年自动推算，清明、冬至按节气。")

        SettingsGroup(title = "给谁上坟") {
            // With no mourners, one explanatory hint replaces the rows. The footer hint below is
            // also left out in that case.
            if (state.mourners.isEmpty()) {
                SettingsHint(
                    text = "家里还没有记为已故的家人。在家人详情页把状态改为已故后，会出现在这里。",
                )
            } else {
                // The index is used only to put a divider between rows, never before the first
                // one.
                state.mourners.forEachIndexed { index, mourner ->
                    if (index > 0) RowDivider()
                    // The name is shown as a subtitle only when the mourner has a title. Otherwise
                    // the label stands alone.
                    SettingsSwitchRow(
                        title = mourner.label,
                        subtitle = if (mourner.title != null) mourner.name else null,
                        checked = mourner.personId !in state.excluded &&
                            (mourner.personId in state.included || mourner.defaultOn),
                        onCheckedChange = { checked -> onPersonTomb(checked, mourner.personId) },
                    )
                }
            }
        }
        // This footer hint is shown only when the list is non-empty, so the empty state never
        // shows two hints.
        if (state.mourners.isNotEmpty()) {
            SettingsHint(
                text = "直系亲属默认开启，其余已故家人可手动打开；关掉的家人不会出现在清明、中元等节日提醒里，忌日和做七提醒不受影响。",
            )
        }

        Spacer(Modifier.height(16.dp))
    }

    // The dialog is composed outside the scaffold's content, so it is drawn over the whole page
    // whenever the flag is set.
    if (zhongyuanDialog) {
        // There is no confirm button because picking an option saves it and closes the dialog in
        // one step. Cancelling or tapping outside closes the dialog and leaves the day unchanged.
        AlertDialog(
            onDismissRequest = { zhongyuanDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { zhongyuanDialog = false }) { Text("取消") }
            },
            title = { Text("中元节按哪天") },
            text = {
                Column {
                    // Each radio is selected only on an exact match, 15 or 14. If zhongyuanDay
                    // holds any other value, neither option appears selected.
                    ZhongyuanOption(
                        label = "七月十五（多数地方）",
                        selected = state.zhongyuanDay == 15,
                        onPick = {
                            onZhongyuanDay(15)
                            zhongyuanDialog = false
                        },
                    )
                    ZhongyuanOption(
                        label = "七月十四（广东、客家等地）",
                        selected = state.zhongyuanDay == 14,
                        onPick = {
                            onZhongyuanDay(14)
                            zhongyuanDialog = false
                        },
                    )
                }
            },
        )
    }
}

/**
 * A thin wrapper over SettingsSwitchRow that requires a non-null subtitle for every fixed-day
 * switch.
 */
@Composable
private fun DaySwitch(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    SettingsSwitchRow(
        title = title,
        subtitle = subtitle,
        checked = checked,
        onCheckedChange = onCheckedChange,
    )
}

@Composable
private fun ZhongyuanOption(
    label: String,
    selected: Boolean,
    onPick: () -> Unit,
) {
    // Both the whole row and the RadioButton call onPick, so a tap on the label or on the button
    // makes the same choice and closes the dialog.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onPick)
        Text(text = label, style = MaterialTheme.typography.bodyLarge)
    }
}
