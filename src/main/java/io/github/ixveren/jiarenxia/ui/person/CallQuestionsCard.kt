/*
 * Shows a card that lists the questions to ask on a call, with a menu on each row, plus one dialog
 * used for both adding and editing a question. CallQuestionsCard renders the given list and keeps
 * three pieces of local UI state: whether the add dialog is open, which entity is being edited,
 * and which row's menu is expanded. Every change leaves through the onAdd, onUpdate and onDelete
 * callbacks. The card never changes the list itself, so a change shows up only once the caller
 * passes a new list. CallQuestionEditDialog keeps its own draft text and flag, and when confirmed
 * it calls onSave before onDismiss.
 */
package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import io.github.ixveren.jiarenxia.data.db.CallQuestionEntity
import io.github.ixveren.jiarenxia.ui.designsystem.DialogTitle
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard

/**
 * Upper bound on question length, enforced while typing in the edit dialog's text field.
 */
private const val QUESTION_TEXT_MAX = 40

/** 打电话要问的事卡片：可编辑的小列表 + 每次都问 + 添加/改/删。 */
@Composable
fun CallQuestionsCard(
    questions: List<CallQuestionEntity>,
    onAdd: (text: String, keep: Boolean) -> Unit,
    onUpdate: (id: String, text: String?, keep: Boolean?) -> Unit,
    onDelete: (id: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // True while the add dialog is shown; only that dialog's onDismiss clears it, and onDismiss
    // also runs after a save.
    var adding by remember { mutableStateOf(false) }
    // The entity whose edit dialog is open, or null when none; it is the snapshot of the row taken
    // when its menu item was tapped.
    var editing by remember { mutableStateOf<CallQuestionEntity?>(null) }
    // Id of the row whose menu is open; holding a single value means at most one menu is expanded
    // at a time.
    var menuFor by remember { mutableStateOf<String?>(null) }

    JrxCard(modifier = modifier.fillMaxWidth()) {
        SectionTitle("打电话要问的事")
        if (questions.isEmpty()) {
            Text(
                "想在电话里问的事记在这里，从家人侠拨号前会提醒你。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = { adding = true }) { Text("添加要问的事") }
        } else {
            questions.forEach { q ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted column takes all the width the trailing icon button leaves, so
                    // long text wraps instead of pushing the button off the row.
                    Column(Modifier.weight(1f)) {
                        Text(q.text, style = MaterialTheme.typography.bodyLarge)
                        if (q.keep) {
                            Text(
                                "每次都问",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                    Box {
                        IconButton(onClick = { menuFor = q.id }) {
                            Icon(
                                Icons.Rounded.MoreVert,
                                contentDescription = "要问的事操作：${q.text}",
                            )
                        }
                        // Expanded only for the row whose id equals menuFor; each menu sits in its
                        // own Box, so it is anchored next to that row's button.
                        DropdownMenu(
                            expanded = menuFor == q.id,
                            onDismissRequest = { menuFor = null },
                        ) {
                            DropdownMenuItem(
                                text = { Text("改一改") },
                                onClick = { menuFor = null; editing = q },
                            )
                            DropdownMenuItem(
                                text = { Text(if (q.keep) "只问一次" else "每次都问") },
                                onClick = { menuFor = null; onUpdate(q.id, null, !q.keep) },
                            )
                            DropdownMenuItem(
                                text = { Text("删掉") },
                                onClick = { menuFor = null; onDelete(q.id) },
                            )
                        }
                    }
                }
            }
            // At most 10 questions can be added
            if (questions.size < 10) {
                // With 9 questions the add button still shows; at 10 it is hidden.
                TextButton(onClick = { adding = true }) { Text("添加要问的事") }
            }
        }
    }

    if (adding) {
        CallQuestionEditDialog(
            initial = null,
            onSave = { text, keep -> onAdd(text, keep) },
            onDismiss = { adding = false },
        )
    }
    // Saves through onUpdate with the target's id and the edited text and flag, unlike the add
    // branch, which calls onAdd.
    editing?.let { target ->
        CallQuestionEditDialog(
            initial = target,
            onSave = { text, keep -> onUpdate(target.id, text, keep) },
            onDismiss = { editing = null },
        )
    }
}

/** 添加/修改共用弹窗：文本（≤ 40 字）+「每次都问」开关。 */
@Composable
fun CallQuestionEditDialog(
    initial: CallQuestionEntity?,
    onSave: (text: String, keep: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once from initial; the dialog leaves composition when it closes, so each opening
    // starts from the entity's current values, or from empty text and false when adding.
    var text by remember { mutableStateOf(initial?.text.orEmpty()) }
    var keep by remember { mutableStateOf(initial?.keep ?: false) }

    // Confirm is enabled only when the trimmed text is non-empty, and it saves the trimmed text
    // and then dismisses. For example, "  hi  " saves "hi", and text of only spaces leaves the
    // button disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle(if (initial == null) "添加要问的事" else "改一改") },
        text = {
            Column {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(QUESTION_TEXT_MAX) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("要问的事") },
                    placeholder = { Text("比如：最近身体怎么样") },
                    singleLine = true,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = keep, onCheckedChange = { keep = it })
                    Text("每次打电话都问")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(text.trim(), keep)
                    onDismiss()
                },
                enabled = text.trim().isNotEmpty(),
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
