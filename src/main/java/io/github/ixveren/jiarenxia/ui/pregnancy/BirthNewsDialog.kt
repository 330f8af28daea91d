/*
 * Shows a dialog where the user edits a birth announcement built from the babies list, may add a
 * birth weight when there is one baby, then shares or copies the final text. BirthNewsDialog owns
 * the text, weight and edited state. BirthNewsFields only renders the fields and reports each
 * change back through callbacks. Weight changes rebuild the text through BirthNewsText.body until
 * the user edits the text by hand.
 */
package io.github.ixveren.jiarenxia.ui.pregnancy

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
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

/** 出生报喜弹窗：文案由 [BirthNewsText] 生成，可编辑；
 *  按钮「分享给家人」/「复制文案」/「取消」。 */
@Composable
fun BirthNewsDialog(
    babies: List<DoneBaby>,
    onShare: (String) -> Unit,
    onCopy: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The starting text is built once without a weight; remember has no keys, so later
    // recompositions with another babies list keep the old text.
    var text by remember { mutableStateOf(BirthNewsText.body(babies, null)) }
    // The weight stays raw text and is passed to BirthNewsText.body without parsing.
    var weight by remember { mutableStateOf("") }
    // 手动改过文案后，修改体重不再重新生成文案
    var edited by remember { mutableStateOf(false) }
    // Text over 200 characters or weight text over 10 characters is rejected whole, keeping the
    // previous value.
    // Any accepted text edit stops weight changes from rebuilding the text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("出生报喜") },
        text = {
            BirthNewsFields(
                text = text,
                onText = { v -> if (v.length <= 200) { text = v; edited = true } },
                weight = weight,
                onWeight = { w ->
                    if (w.length <= 10) { weight = w; if (!edited) text = BirthNewsText.body(babies, w) }
                },
                showWeight = babies.size == 1,
            )
        },
        confirmButton = { TextButton(onClick = { onShare(text) }) { Text("分享给家人") } },
        dismissButton = {
            // 复制文案 + 取消
            Row(verticalAlignment = Alignment.Top) {
                // Copy and share both send the current text, including manual edits; neither
                // button closes the dialog, so closing is left to the caller's callbacks.
                TextButton(onClick = { onCopy(text) }) { Text("复制文案") }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
    )
}

/** 弹窗内容：编辑文案 + 单胎时选填出生体重。 */
@Composable
fun BirthNewsFields(
    text: String,
    onText: (String) -> Unit,
    weight: String,
    onWeight: (String) -> Unit,
    showWeight: Boolean,
) {
    Column {
        OutlinedTextField(
            value = text,
            onValueChange = onText,
            label = { Text("文案（可编辑）") },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 8,
            minLines = 4,
        )
        // The weight field appears only when babies has exactly one entry; for an empty list or
        // twins, only the text field is shown.
        if (showWeight) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = weight,
                onValueChange = onWeight,
                label = { Text("出生体重（可选）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
