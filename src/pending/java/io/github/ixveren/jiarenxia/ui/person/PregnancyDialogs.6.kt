package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.domain.pregnancy.PregnancyMath
import java.time.LocalDate

// Content of the pregnancy date dialog: the input-mode radio options, the picked date row and
// the hint text.
@Composable
private fun pregnancyDateDialogContent(
    derived: Pair<LocalDate, Int>?,
    valid: Boolean,
    today: LocalDate,
    existing: Pregnancy?,
    inputMode: MutableState<PregnancyInputMode>,
    picked: MutableState<LocalDate?>,
    showPicker: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 输入方式：二选一
        Row(verticalAlignment = Alignment.CenterVertically) {
            val selected = inputModeOf(inputMode) == PregnancyInputMode.PRE_DUE
            RadioButton(
                selected = selected,
                onClick = { selectPreDueMode(existing, inputMode, picked) },
            )
            // The label is clickable too, so tapping the text acts as well as the radio button.
            Text(
                "填预产期",
                modifier = Modifier.clickable { pickPreDueDate(existing, inputMode, picked) },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val selected = inputModeOf(inputMode) == PregnancyInputMode.LMP
            RadioButton(
                selected = selected,
                onClick = { selectLmpMode(existing, inputMode, picked) },
            )
            Text("填末次月经", modifier = Modifier.clickable { pickLmpDate(existing, inputMode, picked) })
        }

        Spacer(Modifier.height(8.dp))

        // 日期 picker 的触发行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = true) { }
                .clickable { setShowPicker(showPicker, true) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The enclosing row merges its children's semantics and has a 48dp minimum height, so
            // this label and the date are read and tapped as one target that opens the picker.
            Text(
                if (inputModeOf(inputMode) == PregnancyInputMode.PRE_DUE) "预产期" else "末次月经第一天",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Falls back to a prompt while no date has been picked.
            Text(
                pickedOf(picked)?.let { cnFullDate(it) } ?: "选择日期",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.width(6.dp))
            // Decorative only, because the texts beside it already describe the row.
            Icon(
                Icons.Rounded.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        // 实时算周 / 越界提示
        if (derived != null) {
            // Nothing is shown while derived is null. Otherwise valid chooses between the live
            // week line and a range error.
            if (valid) {
                val currentText = "现在${PregnancyMath.gestationalText(derived.first, today)}"
                // derived.first is the due date in both modes. In LMP mode it was not typed in, so
                // it is shown with the current week. In PRE_DUE mode the user entered it, so only
                // the current week appears.
                val line = when (inputModeOf(inputMode)) {
                    PregnancyInputMode.PRE_DUE -> currentText
                    PregnancyInputMode.LMP -> "预产期 ${cnFullDate(derived.first)} · $currentText"
                }
                Text(
                    line,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Each mode's error states its own allowed range: due dates from 6 weeks ago to 40
                // weeks ahead, LMP dates from 46 weeks ago up to today.
                Text(
                    when (inputModeOf(inputMode)) {
                        PregnancyInputMode.PRE_DUE -> "预产期要在 6 周前到 40 周后之间"
                        PregnancyInputMode.LMP -> "末次月经要在 46 周前到今天之间"
                    },
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Fixed note: gestational weeks come from counting back 280 days from the due date.
        Text(
            "孕周按预产期倒推 280 天计算，以医院产检为准。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
