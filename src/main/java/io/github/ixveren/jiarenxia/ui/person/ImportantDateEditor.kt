/*
 * Edits an important date as a BirthdayValue made of a solar or lunar calendar type, an optional
 * year, a month, a day and a leap-month flag. ImportantDateDialog keeps each part in its own
 * remembered state, seeded from initial, and builds the BirthdayValue only when save is pressed.
 * The year goes through YearDropdown, which opens a second dialog where YearPickerContent shows
 * decades first and then the years of one decade, drawn as PickChip tiles. Month and day use
 * PickRow dropdowns. In lunar mode a known year is checked against LunarCalendar.leapMonthOf to
 * decide whether the leap box can be changed.
 */
package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.BirthdayValue
import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.PartialDate
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.lunar.LunarFormat
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth

/**
 * 编辑重要日：可切换 公历/农历、不知道年份、农历闰月。
 * initial 为 null 表示新建；非空时显示清除按钮（以 null 回调 onSave）。
 */
@Composable
fun ImportantDateDialog(
    title: String,
    initial: BirthdayValue?,
    note: String? = null,
    yearLabel: String = "年份",
    yearUnknownLabel: String = "不知道年份",
    lunar: LunarCalendar?,
    onSave: (BirthdayValue?) -> Unit,
    onDismiss: () -> Unit,
) {
    // These states are remembered without keys, so a different initial passed after the first
    // composition does not reset them.
    var calendar by remember { mutableStateOf(initial?.calendar ?: CalendarType.SOLAR) }
    var yearSel by remember { mutableStateOf(initial?.date?.year) }
    // Only an existing value whose year is null starts with the box checked. A new date starts
    // unchecked, and saving it without picking a year still writes a null year.
    var yearUnknown by remember { mutableStateOf(initial != null && initial.date.year == null) }
    // A new date starts at month 1, day 1, not leap.
    var month by remember { mutableStateOf(initial?.date?.month ?: 1) }
    var day by remember { mutableStateOf(initial?.date?.day ?: 1) }
    var leap by remember { mutableStateOf(initial?.leapMonth ?: false) }
    // With a year, the real month length is used, so February gives 29 in 2024 and 28 in 2023.
    // Without one, Month.maxLength gives 29 for February. yearSel is read here even while the
    // unknown box is checked.
    fun maxDay() = yearSel?.let { YearMonth.of(it, month).lengthOfMonth() } ?: Month.of(month).maxLength()
    // The leap box's rule, used by the box and by save.
    fun leapAllowed(year: Int?) = year == null || lunar?.leapMonthOf(year) == month

    // On save the year is dropped while the unknown box is checked, but yearSel is kept, so
    // unchecking the box brings the picked year back.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val y = if (yearUnknown) null else yearSel
                    val d = if (calendar == CalendarType.SOLAR) day.coerceAtMost(maxDay()) else day
                    onSave(BirthdayValue(PartialDate(y, month, d), calendar, leap && calendar == CalendarType.LUNAR && leapAllowed(y)))
                },
            ) { Text("保存") }
        },
        dismissButton = {
            Row {
                // Clear only appears when editing an existing date and reports null through onSave
                // rather than dismissing.
                if (initial != null) TextButton(onClick = { onSave(null) }) { Text("清除") }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
        title = { Text(title) },
        text = {
            Column {
                if (note != null) {
                    Text(
                        note,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Switching calendars changes only the calendar state; month, day and leap keep
                // their values.
                SingleChoiceSegmentedButtonRow {
                    listOf(CalendarType.SOLAR to "公历", CalendarType.LUNAR to "农历").forEachIndexed { i, (type, label) ->
                        SegmentedButton(
                            selected = calendar == type,
                            onClick = {
                                calendar = type
                            },
                            shape = SegmentedButtonDefaults.itemShape(i, 2),
                        ) { Text(label) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dropdown is only disabled while the year is unknown, so the earlier pick
                    // stays visible but dimmed.
                    YearDropdown(
                        value = yearSel,
                        enabled = !yearUnknown,
                        placeholder = yearLabel,
                        onPick = { yearSel = it },
                    )
                    Spacer(Modifier.width(8.dp))
                    // The whole row toggles, so tapping the label works like tapping the checkbox.
                    Row(
                        Modifier.clickable { yearUnknown = !yearUnknown },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = yearUnknown, onCheckedChange = { yearUnknown = it })
                        Text(yearUnknownLabel, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (calendar == CalendarType.LUNAR) {
                        val mNames = LunarFormat.monthNames()
                        // List index i becomes month number i + 1, so the first name maps to month
                        // 1.
                        PickRow(
                            mNames.mapIndexed { i, s -> (i + 1) to s },
                            month,
                            { month = it },
                        )
                        Spacer(Modifier.width(8.dp))
                        // 已知年份时，只有该年的闰月才允许勾选闰月
                        val effectiveYear = if (yearUnknown) null else yearSel
                        // With no effective year the box is always usable. With a known year it is
                        // usable only when that year's leap month equals the selected month. If
                        // lunar is null, the comparison is null == month, which is false. For
                        // example, if leapMonthOf returned 4, only month 4 would enable it. A
                        // disabled box still shows the current leap value, but saves as not leap.
                        val canLeap = leapAllowed(effectiveYear)
                        Row(
                            Modifier.clickable(enabled = canLeap) { leap = !leap },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = leap, onCheckedChange = { leap = it }, enabled = canLeap)
                            Text("闰月", style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.width(8.dp))
                        // Lunar days are always offered as 1 to 30, named through
                        // LunarFormat.dayName.
                        val days = List(30) { LunarFormat.dayName(it + 1) }
                        PickRow(days.mapIndexed { i, s -> (i + 1) to s }, day, { day = it })
                    } else {
                        PickRow((1..12).map { it to "${it}月" }, month, { month = it })
                        Spacer(Modifier.width(8.dp))
                        val maxDay = maxDay()
                        // A day past the month's end is shown, and saved, as its last day: 31 is
                        // 30 in April.
                        PickRow((1..maxDay).map { it to "${it}日" }, day.coerceAtMost(maxDay), { day = it })
                    }
                }
            }
        },
    )
}

/**
 * 年份选择：点击弹出"按年代分组"的网格，先挑年代再挑年份，带年份范围。
 * enabled=false 时整体变灰（用于"不知道年份"勾选后）；from 默认 1949。
 */
@Composable
fun YearDropdown(
    value: Int?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    from: Int = 1949,
    placeholder: String = "选择年份",
    onPick: (Int) -> Unit,
) {
    // Controls whether the year-picker dialog is shown.
    var open by remember { mutableStateOf(false) }
    // The current year is the upper bound of the picker and is read again on each recomposition.
    val thisYear = LocalDate.now().year
    // When disabled, the field is dimmed to 45% and the click handler below does nothing.
    Box(modifier = modifier.alpha(if (enabled) 1f else 0.45f)) {
        Surface(
            onClick = { if (enabled) open = true },
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            // Shows the placeholder in a muted color until a year is chosen.
            Text(
                text = value?.let { "${it}年" } ?: placeholder,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (value == null) MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    if (open) {
        // 选定年份后关闭；当前所在年代用本地 state 存，便于返回年代列表。
        var decade by remember { mutableStateOf<Int?>(value?.let { (it / 10) * 10 }) }
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("关闭") } },
            title = {
                Text(
                    decade?.let { "选择年份 · ${it}年代" } ?: "选择年代",
                )
            },
            text = {
                YearPickerContent(
                    decade = decade,
                    selectedYear = value,
                    from = from,
                    to = thisYear,
                    onDecade = { decade = it },
                    onYear = { onPick(it); open = false },
                )
            },
        )
    }
}

/**
 * Stateless two-level grid. A null decade shows decade chips, otherwise the years of that decade.
 * The caller holds the decade and reacts to onDecade and onYear.
 */
@Composable
fun YearPickerContent(
    decade: Int?,
    selectedYear: Int?,
    from: Int,
    to: Int,
    onDecade: (Int?) -> Unit,
    onYear: (Int) -> Unit,
) {
    if (decade == null) {
        // 年代网格：从 to 所在年代往下到 from 所在年代，每年代一个 chip（统一宽度）。
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ((to / 10) * 10 downTo (from / 10) * 10 step 10).forEach { d ->
                PickChip(text = "${d}年代", width = 88.dp, onClick = { onDecade(d) })
            }
        }
    } else {
        Column {
            // Passing null returns the caller to the decade grid.
            TextButton(onClick = { onDecade(null) }) { Text("返回年代") }
            Spacer(Modifier.height(4.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ((minOf(decade + 9, to)) downTo maxOf(decade, from)).forEach { y ->
                    PickChip(
                        text = "$y",
                        width = 56.dp,
                        selected = selectedYear == y,
                        onClick = { onYear(y) },
                    )
                }
            }
        }
    }
}

/**
 * Fixed-width clickable tile, so chips line up in the FlowRow grids. selected switches to the
 * primary-container colors.
 */
@Composable
private fun PickChip(
    text: String,
    width: Dp,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = MaterialTheme.shapes.medium
    val bg = if (selected) MaterialTheme.colorScheme.primaryContainer
    else MaterialTheme.colorScheme.surfaceContainerHighest
    Surface(
        onClick = onClick,
        modifier = Modifier.width(width),
        shape = shape,
        color = bg,
    ) {
        // The text fills the chip width and is centered on one line, so short and long labels sit
        // alike.
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else Color.Unspecified,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** 月/日选择：点击弹出带标签的下拉。 */
@Composable
private fun PickRow(options: List<Pair<Int, String>>, value: Int, onPick: (Int) -> Unit) {
    // Controls whether this row's dropdown menu is expanded.
    var open by remember { mutableStateOf(false) }
    Box {
        Surface(
            onClick = { open = true },
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            // Shows the label paired with the current value, or the bare number when no option
            // carries that value.
            Text(
                text = options.firstOrNull { it.first == value }?.second ?: value.toString(),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The menu is placed inside the same Box so it anchors to the field. Picking an item
        // reports its number and closes the menu.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (v, s) ->
                DropdownMenuItem(text = { Text(s) }, onClick = { onPick(v); open = false })
            }
        }
    }
}
