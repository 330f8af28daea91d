/*
 * Builds a question dialog whose edited text is passed, unsent, to onShare or onCopy, while
 * onDismiss closes it. AskDialog owns the text state and the length cap. AskDialogBody holds no
 * state: it shows the field and a notice, and reports each edit back up.
 */
package io.github.ixveren.jiarenxia.ui.common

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

// 提问对话框：只拼字不发送，分享或复制交给调用方处理。
const val ASK_TEXT_MAX = 300

@Composable
fun AskDialog(initialText: String, onShare: (String) -> Unit, onCopy: (String) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so a later change to initialText does not reset the edited text while
    // the dialog stays composed.
    var text by remember { mutableStateOf(initialText) }
    // Every edit goes through take(ASK_TEXT_MAX), so pasting 350 characters keeps the first 300;
    // initialText itself is never trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onShare(text) }) { Text("分享") } },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Copy and share do not call onDismiss, so closing after either is left to the
                // caller.
                TextButton(onClick = { onCopy(text) }) { Text("复制") }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
        title = { Text("提问") },
        text = { AskDialogBody(text) { text = it.take(ASK_TEXT_MAX) } },
    )
}

@Composable
fun AskDialogBody(text: String, onTextChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The field is four lines tall when empty and grows to eight lines.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("问题") },
            maxLines = 8,
            minLines = 4,
        )
        Text(
            "拼好的问题可以发给 AI 应用，或在微信里问医生和家人。回答仅供参考，用药请以医生、药师的意见为准。",
            modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
