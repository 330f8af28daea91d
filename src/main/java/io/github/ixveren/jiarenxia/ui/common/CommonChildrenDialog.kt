/*
 * These composables turn a CommonChildrenAsk into prompts and hold no state of their own: every
 * choice goes back through the callbacks. ParentCompletionSuggestion is an inline hint with one
 * confirm button. CommonChildrenDialog picks its title and body from whether parentLabel is set
 * and how many candidates there are. Checkbox state is read only from ask.checkedIds, so the
 * caller must pass in an updated ask after each onToggle call for a tick to show.
 */
package io.github.ixveren.jiarenxia.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import io.github.ixveren.jiarenxia.data.CommonChildrenAsk

/**
 * 补全父母关系的提示：一行说明文字加一个确认按钮，点确认交给 [onClick] 处理。
 */
@Composable
fun ParentCompletionSuggestion(ask: CommonChildrenAsk, onClick: () -> Unit) {
    // The already recorded parent is shown as the opposite of parentLabel: "父亲" gives "母亲", and
    // any other value gives "父亲".
    Text(
        "已记录的${if (ask.parentLabel == "父亲") "母亲" else "父亲"}「${ask.spouseAName}」有" +
            "配偶「${ask.spouseBName}」，可确认是否也是TA的${ask.parentLabel}。",
        style = MaterialTheme.typography.bodyMedium,
    )
    TextButton(onClick = onClick) {
        Text("确认${ask.parentLabel} · ${ask.spouseBName}")
    }
}

/**
 * 确认 Dialog：让用户选哪些是夫妻共同子女。
 *   - 仅 1 个候选 → 标题里直接询问
 *   - 多个候选 → Checkbox 列表
 *   - 父-母配偶完成场景 → 文案改为「X也是Y的父亲/母亲吗？」
 * [onNone] 此次不补线。
 */
@Composable
fun CommonChildrenDialog(
    ask: CommonChildrenAsk,
    onToggle: (String) -> Unit,
    onConfirm: () -> Unit,
    onNone: () -> Unit,
) {
    // The parent-completion wording takes priority whatever the candidate count. Otherwise zero or
    // one candidate means no body at all, and two or more build the checkbox list. For example,
    // three candidates with a null parentLabel give three rows.
    val text: (@Composable () -> Unit)? = if (ask.parentLabel != null) {
        {
            Text(
                "已记录「${ask.spouseAName}」是孩子的${if (ask.parentLabel == "父亲") "母亲" else "父亲"}，" +
                    "两人是夫妻。确认后会补上父母关系，并在关系图中连线。",
            )
        }
    } else if (ask.candidates.size <= 1) {
        // 单个候选：标题已足够，无需正文
        null
    } else {
        {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                for (c in ask.candidates) {
                    // The row shows nothing local, so a click changes the tick only after the
                    // caller updates checkedIds.
                    val checked = c.child.id in ask.checkedIds
                    // The whole row handles the click, so tapping the name toggles too.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = checked,
                                onValueChange = { onToggle(c.child.id) },
                                role = Role.Checkbox,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // onCheckedChange is null so the box does not handle its own clicks on top
                        // of the row's.
                        Checkbox(
                            checked = c.child.id in ask.checkedIds,
                            onCheckedChange = null,
                        )
                        // Each row shows the child's name, the name that ask.sideNameOf returns
                        // for this candidate, and childLabel.
                        Text("${c.child.name}（${ask.sideNameOf(c)}的${c.childLabel}）")
                    }
                }
            }
        }
    }

    // Tapping outside or pressing back also calls onNone, the same as the dismiss button.
    AlertDialog(
        onDismissRequest = onNone,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("是") }
        },
        dismissButton = {
            TextButton(onClick = onNone) {
                // Only the button text changes by mode, and both texts call onNone.
                Text(if (ask.parentLabel != null) "暂不添加" else "都不是")
            }
        },
        title = {
            val question = if (ask.parentLabel != null && ask.candidates.size == 1) {
                "${ask.spouseBName}也是${ask.candidates.first().child.name}的" +
                    "${ask.parentLabel}吗？"
            } else if (ask.candidates.size == 1) {
                // This branch is reached only with exactly one candidate and a null parentLabel.
                // Zero candidates, or several with parentLabel set, fall through to the generic
                // question.
                val only = ask.candidates.first()
                "${only.child.name}是你们共同的${only.childLabel}吗？"
            } else {
                "下面哪些是你们共同的孩子？"
            }
            Text(question)
        },
        text = text,
    )
}
