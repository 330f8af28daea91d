/*
 * Shows a dialog for editing a birthday blessing, prefilled from BirthdayBlessing.defaultText, and
 * then sending or copying it. BlessingDialog owns the edited text and passes it to
 * BlessingDialogBody, which reports each edit back through onTextChange. The buttons hand the
 * current text to onSendSms or onCopy. When number is null there is no SMS button, and copying
 * becomes the confirm action.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.domain.BirthdayBlessing
import io.github.ixveren.jiarenxia.ui.designsystem.DialogTitle

@Composable
fun BlessingDialog(
    label: String,
    elder: Boolean,
    number: String?,
    onSendSms: (String) -> Unit,
    onCopy: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The default text is computed only on first composition, so a later change to label or elder
    // does not reset what the user has typed.
    var text by remember { mutableStateOf(BirthdayBlessing.defaultText(label, elder)) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle("给${label}发祝福") },
        text = { BlessingDialogBody(number = number, text = text, onTextChange = { text = it }) },
        confirmButton = {
            if (number != null) {
                // Only the text is passed, and the dialog is not closed here; closing it is left
                // to the caller.
                TextButton(onClick = { onSendSms(text) }) { Text("发短信") }
            } else {
                TextButton(onClick = { onCopy(text) }) { Text("复制") }
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Copy appears here only when SMS holds the confirm slot, so it shows exactly once
                // in either case.
                if (number != null) {
                    TextButton(onClick = { onCopy(text) }) { Text("复制") }
                }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        }
    )
}

@Composable
fun BlessingDialogBody(
    number: String?,
    text: String,
    onTextChange: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Over-long input is cut rather than rejected: pasting 250 characters keeps the first 200.
        OutlinedTextField(
            value = text,
            // Keep the blessing at no more than 200 characters
            onValueChange = { onTextChange(it.take(200)) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3
        )
        Text(
            text = if (number != null) "可以改一改再发，会打开短信，由你点发送" else "没有记电话，复制后可以粘贴到微信",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
