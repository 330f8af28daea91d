/*
 * Collects a date range and an overdue flag for a reminder export, then hands them to the caller.
 * ReminderExportDialog holds all the state: the preset, the custom bounds, the overdue switch and
 * which bound is being picked. It passes these values, with change callbacks, into the stateless
 * ReminderExportDialogBody, which renders them. A date picker is layered over the alert dialog
 * only while the custom preset is selected and a bound is being picked. On confirm, the preset
 * becomes a concrete from/to pair counted from today.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import io.github.ixveren.jiarenxia.ui.common.JrxDatePickerDialog
import java.time.LocalDate

/**
 * Calls onConfirm with (from, to, includeOverdue), where from is never after to; nothing is
 * reported until the confirm button is pressed.
 */
@Composable
fun ReminderExportDialog(
    onConfirm: (LocalDate, LocalDate, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    var preset by remember { mutableStateOf(ExportRangePreset.DAYS_30) }
    var customFrom by remember { mutableStateOf(LocalDate.now()) }
    // The default custom end is 30 days after today, so switching to custom starts from the same
    // span that DAYS_30 exports.
    var customTo by remember { mutableStateOf(LocalDate.now().plusDays(30)) }
    var includeOverdue by remember { mutableStateOf(true) }

    // Null keeps the picker closed, and any non-null value opens it for one bound.
    var pickingFrom by remember { mutableStateOf<Boolean?>(null) } // true=from,false=to

    // Both conditions are needed: the picker stays hidden under the fixed presets even if
    // pickingFrom is still set from an earlier pick.
    if (preset == ExportRangePreset.CUSTOM && pickingFrom != null) {
        val initial = if (pickingFrom == true) customFrom else customTo
        // onPick writes to whichever bound pickingFrom names, and only onDismiss clears
        // pickingFrom.
        JrxDatePickerDialog(
            current = initial,
            onPick = { date ->
                if (pickingFrom == true) customFrom = date else customTo = date
            },
            onDismiss = { pickingFrom = null },
        )
    }

    // Choosing the custom chip immediately opens the picker on the start bound, so the user is led
    // straight into setting the range.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { ReminderExportDialogTitle() },
        text = {
            ReminderExportDialogBody(
                preset = preset,
                onPreset = {
                    preset = it
                    if (it == ExportRangePreset.CUSTOM) pickingFrom = true
                },
                customFrom = customFrom,
                customTo = customTo,
                includeOverdue = includeOverdue,
                onToggleOverdue = { includeOverdue = it },
                onPickFrom = { pickingFrom = true },
                onPickTo = { pickingFrom = false },
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val today = LocalDate.now()
                    val (from, to) = when (preset) {
                        // The fixed ranges use LocalDate.now() at click time, not when the dialog
                        // opened, so an export confirmed after midnight shifts by a day.
                        ExportRangePreset.DAYS_30 -> today to today.plusDays(30)
                        ExportRangePreset.DAYS_90 -> today to today.plusDays(90)
                        // Reversed custom bounds are swapped rather than rejected; for example,
                        // from on day 10 and to on day 3 export as (day 3, day 10).
                        ExportRangePreset.CUSTOM ->
                            if (customFrom <= customTo) customFrom to customTo
                            else customTo to customFrom
                    }
                    onConfirm(from, to, includeOverdue)
                },
            ) { ReminderExportConfirmLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { ReminderExportCancelLabel() }
        },
    )
}

/**
 * Holds no state of its own: every shown value comes from the parameters, and every change goes
 * back through a callback.
 */
@Composable
fun ReminderExportDialogBody(
    preset: ExportRangePreset,
    onPreset: (ExportRangePreset) -> Unit,
    customFrom: LocalDate,
    customTo: LocalDate,
    includeOverdue: Boolean,
    onToggleOverdue: (Boolean) -> Unit,
    onPickFrom: () -> Unit,
    onPickTo: () -> Unit,
) {
    Column {
        Text(
            "包含生日、纪念日和家庭事项",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Adds one chip per enum entry, in declaration order, and marks a chip selected when
            // it equals the current preset.
            ExportRangePreset.entries.forEach { p ->
                FilterChip(
                    selected = preset == p,
                    onClick = { onPreset(p) },
                    label = { Text(p.label) },
                )
            }
        }
        // Each date button shows the ISO yyyy-MM-dd text from LocalDate.toString and only signals
        // which bound to pick.
        if (preset == ExportRangePreset.CUSTOM) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onPickFrom) { Text(customFrom.toString()) }
                Text(
                    "至",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(onClick = onPickTo) { Text(customTo.toString()) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // weight(1f) gives the label column the remaining width, which pushes the switch to
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("包含未完成逾期事项", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "逾期项不受所选范围限制",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(
                checked = includeOverdue,
                onCheckedChange = onToggleOverdue,
            )
        }
    }
}
