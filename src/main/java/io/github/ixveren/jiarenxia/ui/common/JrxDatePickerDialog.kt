/*
 * Edits a LocalDate through Material3's date picker, which stores dates as epoch milliseconds.
 * Both conversions anchor at UTC midnight, so the calendar day survives the round trip whatever
 * the system time zone. The dialog starts from the given date, or from today. Confirming reports
 * the selected day and then closes the dialog.
 */
package io.github.ixveren.jiarenxia.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * 「对应时点」共用 picker：把 LocalDate 与 Material3 的毫秒戳双向转换，底层全部用 UTC 锚定，
 * picker 上选的 y/m/d 即是用户看到的日历日，不受系统时区影响。
 */
fun LocalDate.toPickerMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Inverse of toPickerMillis, e.g. 0L maps back to 1970-01-01 because both directions use UTC.
 */
fun Long.toPickerLocalDate(): LocalDate =
    Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * @param current 已有日期；null 视为新建 → 默认今天。
 * @param onPick 选完日期回调，参数为本地日历日 LocalDate。
 * @param extraDismissButton 在 dismiss 文案前的额外按钮。
 */
@Composable
fun JrxDatePickerDialog(
    current: LocalDate?,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
    extraDismissButton: (@Composable () -> Unit)? = null
) {
    // 新建时 current=null，默认给个今天的初值，picker 不会空白
    val initial = current ?: LocalDate.now()
    // Today comes from the system zone, but the stored millis are still UTC midnight of that day.
    val state = rememberDatePickerState(initialSelectedDateMillis = initial.toPickerMillis())
    // 只有选中了日期才回调并关闭
    val confirm: () -> Unit = remember(state, onPick, onDismiss) {
        {
            // With no selection, confirm does nothing and the dialog stays open.
            state.selectedDateMillis?.let {
                onPick(it.toPickerLocalDate())
                // onPick runs before onDismiss, so the caller receives the date before the dialog
                // closes.
                onDismiss()
            }
        }
    }
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(confirm) { Text("确定") } },
        dismissButton = {
            Row {
                // When an extra button is given, it sits to the left of Cancel in the same row.
                extraDismissButton?.invoke()
                TextButton(onDismiss) { Text("取消") }
            }
        }
    ) { DatePicker(state = state) }
}
