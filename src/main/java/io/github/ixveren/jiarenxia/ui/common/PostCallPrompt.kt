/*
 * Shows a one-time prompt after a call. On each resume, PostCallPromptEffect takes the pending
 * ContactPrompt from AppEvents and clears it. If ContactSchedule.promptVisible accepts the
 * prompt's time, the effect keeps it in local state, and that state shows PostCallPromptDialog.
 * The dialog starts with every one-time question checked and lets the user untick questions.
 * Confirming passes the checked ids to onLog, and both confirming and dismissing clear the held
 * prompt, which closes the dialog.
 */
package io.github.ixveren.jiarenxia.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.github.ixveren.jiarenxia.data.AppEvents
import io.github.ixveren.jiarenxia.data.ContactPrompt
import io.github.ixveren.jiarenxia.domain.ContactSchedule
import io.github.ixveren.jiarenxia.domain.call.CallQuestionPrompt

@Composable
fun PostCallPromptEffect(
    appEvents: AppEvents,
    onLog: (prompt: ContactPrompt, answeredQuestionIds: Set<String>) -> Unit,
) {
    // This state alone decides whether the dialog is shown, and a null value shows nothing.
    var prompt: ContactPrompt? by remember { mutableStateOf(null) }
    val owner = LocalLifecycleOwner.current
    // The effect is keyed on owner, so a new lifecycle owner gets a fresh observer and onDispose
    // removes the old one.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            val pending = appEvents.pendingContactPrompt ?: return@LifecycleEventObserver
            // The field is cleared before the visibility check, so a prompt that is too old is
            // dropped for good instead of being checked again on the next resume.
            appEvents.pendingContactPrompt = null
            // The prompt's recorded time is compared against the current wall-clock time.
            if (!ContactSchedule.promptVisible(pending.atMillis, System.currentTimeMillis())) {
                return@LifecycleEventObserver
            }
            prompt = pending
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    prompt?.let { p ->
        PostCallPromptDialog(
            label = p.label,
            oneTimeQuestions = p.oneTimeQuestions,
            onConnected = { answered ->
                onLog(p, answered)
                prompt = null
            },
            onDismiss = { prompt = null },
        )
    }
}

@Composable
fun PostCallPromptDialog(
    label: String,
    oneTimeQuestions: List<CallQuestionPrompt> = emptyList(),
    onConnected: (answeredQuestionIds: Set<String>) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // The initial set holds the id of every question, so answers start as asked. The remember has
    // no key, so this set is built only once while the dialog stays in composition.
    var checked: Set<String> by remember {
        mutableStateOf(oneTimeQuestions.mapTo(HashSet()) { it.id })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConnected(checked) }) { Text("联系上了") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("没联系上") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("联系上了吗？", modifier = Modifier.weight(1f))
                // The close icon does the same as the dismiss button and a tap outside: it drops
                // the prompt without logging.
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) }
            }
        },
        text = {
            Column {
                Text("刚才给${label}打了电话。联系上了记一笔，没联系上提醒还会留着。")
                if (oneTimeQuestions.isNotEmpty()) {
                    Text(
                        "问过的就划掉：",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    oneTimeQuestions.forEach { q ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = q.id in checked,
                                onCheckedChange = { on ->
                                    checked = if (on) checked + q.id else checked - q.id
                                },
                            )
                            Text(q.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        },
    )
}
