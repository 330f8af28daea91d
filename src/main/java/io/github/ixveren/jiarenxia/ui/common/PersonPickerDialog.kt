/*
 * Shows a single-choice list of people in an alert whose only button is 取消. Each row is a radio
 * button and a label, and tapping anywhere on the row calls onPick at once, with no separate
 * confirm step. The row whose personId equals selectedId shows as selected. The dialog does not
 * close itself: onPick and onDismiss leave that to the caller.
 */
package io.github.ixveren.jiarenxia.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.domain.PersonPickItem

/** Picks one person from [items]; a tap on a row picks it. */
@Composable
fun PersonPickerDialog(
    title: String,
    items: List<PersonPickItem>,
    selectedId: String?,
    onDismiss: () -> Unit,
    onPick: (PersonPickItem) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // An empty list shows a notice in place of a blank body; the cancel button still
                // works.
                if (items.isEmpty()) Text("没有可选的家人")
                // Long lists scroll inside the dialog body via the verticalScroll on the column
                // above.
                items.forEach { item ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(item) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick = null makes the radio purely visual and leaves the tap to the
                        // row's clickable, so tapping the radio or the label does the same thing.
                        RadioButton(selected = item.personId == selectedId, onClick = null)
                        Text(item.label, Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
    )
}
