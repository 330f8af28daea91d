/*
 * Renders the backup export flow's dialogs and formats backup-related text. BackupExportDialogs
 * picks what to show from the current BackupExportStep: nothing, the password dialog, or a
 * progress dialog. ExportPasswordDialog holds both password entries in remembered state and
 * enables its confirm button only when they are long enough and equal. It hands the password out
 * as a CharArray. exportPasswordProblem supplies the live hint under the fields, while
 * backupFileName and lastBackupSubtitle are pure formatters for a backup file name and a
 * last-backup line.
 */
package io.github.ixveren.jiarenxia.ui.backup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import io.github.ixveren.jiarenxia.ui.common.DisableAutofill
import io.github.ixveren.jiarenxia.ui.designsystem.DialogTitle
import io.github.ixveren.jiarenxia.ui.restore.PasswordField
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

/**
 * The single length rule: it gates the confirm button, produces the "还差 N 位" hint and is written
 * into EXPORT_PASSWORD_RULE.
 */
const val EXPORT_PASSWORD_MIN_LENGTH: Int = 6

/**
 * Built from the constant, so changing the minimum length also updates the displayed rule text.
 */
const val EXPORT_PASSWORD_RULE: String = "密码规则：至少 $EXPORT_PASSWORD_MIN_LENGTH 位，字母、数字、符号都可以。"

@Composable
fun BackupExportDialogs(
    step: BackupExportStep,
    onSubmitPassword: (CharArray) -> Unit,
    onDismiss: () -> Unit,
    /** 可选的额外提示行，转给密码对话框。 */
    notice: String? = null,
) {
    when (step) {
        // These steps draw nothing from this composable.
        BackupExportStep.Idle, BackupExportStep.PickExportTarget -> Unit
        BackupExportStep.SetPassword ->
            ExportPasswordDialog(
                onSubmit = onSubmitPassword,
                onDismiss = onDismiss,
                notice = notice,
            )
        is BackupExportStep.Working ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The dialog has an empty dismiss handler and no buttons, so back or
                        // outside taps cannot close it; it stays until the step leaves Working.
                        CircularProgressIndicator(Modifier.size(24.dp))
                        Spacer(Modifier.width(12.dp))
                        Text(step.label)
                    }
                },
            )
    }
}

/** 校验提示：第一次输入不足位数 → "还差 N 位"；第二次已填且不是第一次的前缀 → "两次输入不一致"。返回 null 表示没问题。 */
fun exportPasswordProblem(p1: String, p2: String): String? = when {
    // Checked first, so a short first entry shows only the length hint; for example "abc" gives
    // "还差 3 位". An empty first entry gives no hint.
    p1.isNotEmpty() && p1.length < EXPORT_PASSWORD_MIN_LENGTH -> "还差 ${EXPORT_PASSWORD_MIN_LENGTH - p1.length} 位"
    // A prefix test, so a confirmation that is still being typed is not flagged: with p1
    // "secret1", p2 "sec" gives null but "sex" gives a mismatch. A p2 longer than p1 always
    // mismatches.
    p2.isNotEmpty() && !p1.startsWith(p2) -> "两次输入不一致"
    else -> null
}

/**
 * 设置备份口令（导出），[title]/[hint] 可替换。
 * "第一次输入 + 再确认一次"；不足或对不上走 [exportPasswordProblem] 的分支实时提示。
 */
@Composable
fun ExportPasswordDialog(
    onSubmit: (CharArray) -> Unit,
    onDismiss: () -> Unit,
    title: String = "设置备份密码",
    hint: String = "请牢记密码，忘记密码将无法恢复备份。",
    /** 可选的额外提示行。 */
    notice: String? = null,
) {
    var p1 by remember { mutableStateOf("") }
    var p2 by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var showRepeat by remember { mutableStateOf(false) }

    // Stricter than exportPasswordProblem: a null problem (for example p2 being a prefix of p1)
    // can still leave the button disabled, because ok needs exact equality.
    val ok = p1.length >= EXPORT_PASSWORD_MIN_LENGTH && p1 == p2
    val problem = exportPasswordProblem(p1, p2)

    // The confirm handler overwrites the char array with spaces as soon as onSubmit returns. A
    // caller that uses the password later must copy it during the callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = ok,
                onClick = {
                    val chars = p1.toCharArray()
                    onSubmit(chars)
                    chars.fill(' ')
                },
            ) {
                Text("创建备份")
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { DialogTitle(title) },
        text = {
            Column {
                // 关掉自动填充。
                DisableAutofill()
                // Each field has its own show/hide flag, so revealing one entry leaves the other
                // masked.
                PasswordField(p1, { p1 = it }, showPassword, { showPassword = !showPassword }, "密码")
                Spacer(Modifier.height(8.dp))
                PasswordField(p2, { p2 = it }, showRepeat, { showRepeat = !showRepeat }, "再输入一次")
                Spacer(Modifier.height(8.dp))
                Text(
                    EXPORT_PASSWORD_RULE,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown in the error color only while exportPasswordProblem reports something.
                if (problem != null) {
                    Text(
                        problem,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    hint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Optional line passed through from BackupExportDialogs; the spacer is added only
                // when the line is present.
                if (notice != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        notice,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/** 默认文件名：家人侠备份_yyyyMMdd_HHmm.jrxb */
fun backupFileName(now: Date = Date()): String =
    "家人侠备份_${SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(now)}.jrxb"

/** "上次备份：yyyy-MM-dd（N 天前）"；没备份过 → "还没有备份过"。纯函数。 */
fun lastBackupSubtitle(
    atMillis: Long?,
    today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    if (atMillis == null) return "还没有备份过"
    // The calendar date depends on the zone, so the same instant can fall on different days and
    // give a different day count.
    val date = Instant.ofEpochMilli(atMillis).atZone(zone).toLocalDate()
    val days = ChronoUnit.DAYS.between(date, today)
    // A zero or negative count, including a backup timestamp after today, reads "今天"; a backup
    // three calendar days earlier reads "3 天前".
    val ago = if (days <= 0L) "今天" else "$days 天前"
    return "上次备份：${date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))}（$ago）"
}
