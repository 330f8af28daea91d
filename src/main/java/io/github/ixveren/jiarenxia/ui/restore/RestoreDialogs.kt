/*
 * Shows the restore flow's dialogs in Compose, one per RestoreStep, and passes the user's choices
 * back through caller callbacks. RestoreDialogs picks a dialog from the step: nothing for Idle,
 * PasswordDialog for AskPassword, a progress dialog for Working, and a summary with confirm and
 * cancel for Confirm. PasswordDialog keeps the typed text in remembered state and hands it out as
 * a CharArray. PasswordField holds no state of its own, so its caller owns both the text and
 * whether it is masked.
 */
package io.github.ixveren.jiarenxia.ui.restore

import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.data.backup.BackupSummary
import io.github.ixveren.jiarenxia.ui.common.DisableAutofill
import io.github.ixveren.jiarenxia.ui.designsystem.DialogTitle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 系统「下载」共享目录的文档 Uri。 */
val DOWNLOAD_INITIAL_URI: Uri = DocumentsContract.buildDocumentUri(
    "com.android.externalstorage.documents",
    "primary:Download"
)

/** 恢复流程中的各个弹窗，按当前步骤显示。 */
@Composable
fun RestoreDialogs(
    step: RestoreStep,
    onSubmitPassword: (CharArray) -> Unit,
    onConfirm: () -> Unit,
    onNotMe: () -> Unit,
    onDismiss: () -> Unit
) {
    when (step) {
        // Idle adds nothing to composition, so no dialog is on screen.
        RestoreStep.Idle -> Unit

        RestoreStep.AskPassword -> PasswordDialog(
            title = "输入文件密码",
            onSubmit = onSubmitPassword,
            onDismiss = onDismiss
        )

        is RestoreStep.Working -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This dialog ignores dismiss requests and has an empty confirm slot, so it
                    // stays up until the caller moves the step off Working. It shows a 24dp
                    // spinner, a 12dp gap, then the step's label.
                    CircularProgressIndicator(Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(step.label)
                }
            }
        )

        is RestoreStep.Confirm -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { DialogTitle("确认数据恢复") },
            text = { RestoreConfirmBody(step.summary, step.overwrites, onNotMe) },
            confirmButton = {
                TextButton(onClick = onConfirm) {
                    Text(
                        "恢复",
                        color = if (step.overwrites) {
                            // When the restore replaces current data, the confirm label uses the
                            // error color as a warning.
                            MaterialTheme.colorScheme.error
                        } else {
                            // Unspecified lets the TextButton's own content color apply.
                            Color.Unspecified
                        }
                    )
                }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
        )
    }
}

/** 导入确认弹窗正文：还原说明 + 数据内容摘要，内容多时可滚动。 */
@Composable
fun RestoreConfirmBody(
    summary: BackupSummary,
    overwrites: Boolean,
    onNotMe: () -> Unit
) {
    // Scrolls so that a long summary still fits inside the dialog's height.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // createdAt is treated as epoch milliseconds by Date(Long). When it is null, orEmpty makes
        // the prefix an empty string.
        val exportedAt = summary.createdAt?.let {
            // Formats to minute precision in the default time zone of SimpleDateFormat.
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(it)) + " 导出的备份，"
        }.orEmpty()
        // Joins the optional export prefix, the five counts, an optional line naming who "我"
        // becomes, and the overwrite warning only when overwrites is true.
        Text(
            exportedAt +
                "包含 ${summary.persons} 位家人、${summary.relationships} 条关系、" +
                "${summary.birthdays} 个生日、${summary.anniversaries} 个纪念日、" +
                "${summary.tasks} 个事项。" +
                (summary.selfName?.let { "\n恢复后，“我”是${it}。" }.orEmpty()) +
                if (overwrites) "\n恢复将覆盖当前全部数据，且无法撤销。" else ""
        )
        // 「我」身份不匹配时，可改为按家人共享导入。
        summary.selfName?.let { name ->
            TextButton(onClick = onNotMe, modifier = Modifier.align(Alignment.End)) {
                // Only shown when selfName is non-null, and right-aligned below the text.
                Text("我不是${name}，按家人共享导入")
            }
        }
    }
}

/**
 * Both outside taps and the cancel button call onDismiss. onSubmit gets an array that is blanked
 * as soon as it returns, so the callback must copy any characters it needs to keep.
 */
@Composable
fun PasswordDialog(
    title: String,
    onSubmit: (CharArray) -> Unit,
    onDismiss: () -> Unit
) {
    // 密码以 CharArray 提交；String 仅作过渡，提交后即 fill(' ')。
    var pw by remember { mutableStateOf("") }
    // Starts false, so the password is masked until the field's trailing button flips it.
    var visible by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle(title) },
        text = {
            Column {
                DisableAutofill()
                PasswordField(pw, { pw = it }, visible, { visible = !visible }, "密码")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val chars = pw.toCharArray()
                onSubmit(chars)
                chars.fill(' ')
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * The value, the change handler and the visibility flag all come from the caller, so this field
 * stores nothing itself.
 */
@Composable
fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    visible: Boolean,
    onToggle: () -> Unit,
    label: String
) {
    // PasswordVisualTransformation only masks what is drawn. onChange still receives the real
    // text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            TextButton(onClick = onToggle) {
                // The label names the action a tap will take: "隐藏" while the text is visible, "显示"
                // while it is masked.
                Text(text = if (visible) "隐藏" else "显示", style = MaterialTheme.typography.labelMedium)
            }
        },
        shape = MaterialTheme.shapes.medium
    )
}
