package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.domain.pregnancy.PregnancyMath
import io.github.ixveren.jiarenxia.ui.common.JrxDatePickerDialog
import java.time.LocalDate

@Composable
fun PregnancyDateDialog(
    title: String,
    mode: PregnancyInputMode,
    existing: Pregnancy?,
    today: LocalDate,
    onSave: (dueDate: LocalDate, lmpDate: LocalDate?) -> Unit,
    onDismiss: () -> Unit,
    initialPicked: LocalDate? = null,
) {
    // The remembered state reads mode, existing and initialPicked only once. Switching the radio
    // button keeps the picked date but reads it in the other mode.
    var inputMode by remember { mutableStateOf(mode) }
    var picked by remember {
        mutableStateOf(
            initialPicked ?: when (mode) {
                PregnancyInputMode.PRE_DUE -> existing?.dueDate
                PregnancyInputMode.LMP -> existing?.lmpDate
            },
        )
    }
    var showPicker by remember { mutableStateOf(false) }

    // (due date, LMP date) derived from the picked date in the current input mode
    val derived: Pair<LocalDate, LocalDate?>? = picked?.let { date ->
        when (inputMode) {
            // A typed due date keeps the stored LMP as it is, or null when there is none.
            PregnancyInputMode.PRE_DUE -> date to existing?.lmpDate
            PregnancyInputMode.LMP -> PregnancyMath.dueFromLmp(date) to date
        }
    }
    // With no date picked, Save stays disabled.
    val valid = derived?.let { (due, lmp) ->
        when (inputMode) {
            PregnancyInputMode.PRE_DUE -> PregnancyMath.isDueInValidRange(due, today)
            // The !! cannot fail: in LMP mode the second value of derived is always the picked
            // date itself.
            PregnancyInputMode.LMP -> PregnancyMath.isLmpInValidRange(lmp!!, today)
        }
    } ?: false

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { derived?.let { (due, lmp) -> onSave(due, lmp) } }, enabled = valid) {
                Text("Save")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                Row {
                    PregnancyInputMode.entries.forEach { option ->
                        RadioButton(selected = inputMode == option, onClick = { inputMode = option })
                        Text(option.name)
                    }
                }
                TextButton(onClick = { showPicker = true }) {
                    Text(picked?.toString() ?: "Pick a date")
                }
                // The range warning appears only once a date exists.
                if (derived != null && !valid) {
                    Text("Date out of range")
                }
            }
        },
    )

    if (showPicker) {
        JrxDatePickerDialog(
            picked,
            { date -> picked = date; showPicker = false },
            { showPicker = false },
        )
    }
}
