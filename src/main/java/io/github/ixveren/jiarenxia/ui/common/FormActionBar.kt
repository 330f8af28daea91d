/*
 * Draws a form's bottom bar on a slightly raised surface: an optional error-coloured note about
 * what is still missing, then a full-width save button.
 */
package io.github.ixveren.jiarenxia.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.ui.designsystem.jrxActionShape

/** A form's bottom bar: what is still missing (tap to go there), then the save button. */
@Composable
fun FormActionBar(
    saveLabel: String,
    onSave: () -> Unit,
    enabled: Boolean,
    saving: Boolean,
    missingText: String?,
    onMissing: (() -> Unit)?,
) {
    Surface(tonalElevation = 2.dp) {
        // navigationBarsPadding lifts the content above the system navigation bar; the surface
        // colour still reaches the screen edge.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
            if (missingText != null) {
                // The note shows whenever missingText is set, but it is tappable only when
                // onMissing is also given; otherwise it renders as a disabled button.
                TextButton(onClick = { onMissing?.invoke() }, enabled = onMissing != null) {
                    Text(missingText, color = MaterialTheme.colorScheme.error)
                }
            }
            // While saving is true the button is disabled and reads 保存中…, so a second tap cannot
            // start another save. It is also off whenever enabled is false.
            Button(onClick = onSave, enabled = enabled && !saving, shape = jrxActionShape(), modifier = Modifier.fillMaxWidth()) {
                Text(if (saving) "保存中…" else saveLabel)
            }
        }
    }
}
