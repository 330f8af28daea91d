/*
 * Shows a yes-or-no Material alert. The confirm button, drawn in the theme's error color, calls
 * onConfirm. Both 取消 and a tap outside call onDismiss. Neither button hides the dialog itself; the
 * caller stops showing it.
 */
package io.github.ixveren.jiarenxia.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** A question with a (destructive) confirm and 取消. */
@Composable
fun ConfirmDialog(text: String, confirmText: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
