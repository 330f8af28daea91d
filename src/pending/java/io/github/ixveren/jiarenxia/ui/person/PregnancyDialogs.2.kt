package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.data.ChecklistProgress
import io.github.ixveren.jiarenxia.domain.pregnancy.PregnancyMath
import io.github.ixveren.jiarenxia.reminder.TaskSchedule

import java.time.LocalDate

@Composable
fun PregnancyCard(
    pregnancy: Pregnancy,
    today: LocalDate,
    nextCheckup: FamilyTask?,
    onOpenTask: (FamilyTask) -> Unit,
    birthBag: ChecklistProgress?,
    onOpenBirthBag: () -> Unit,
    onAddCheckup: () -> Unit,
    onBirth: () -> Unit,
    onAsk: () -> Unit,
    onEditDates: () -> Unit,
    onEnd: () -> Unit,
    onDelete: () -> Unit,
) {
    JrxCard {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("孕期")
            // The weighted spacer pushes the overflow menu to the trailing edge.
            Spacer(Modifier.weight(1f))
            // Menu visibility is local to this card and survives recomposition, but not removal
            // from composition.
            val menuOpen = remember { mutableStateOf(false) }
            Box {
                IconButton(onClick = { menuOpen.value = true }) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                ) {
                    // Each item closes the menu before running its callback, so the menu never
                    // stays expanded after an action.
                    DropdownMenuItem(text = { Text("问 AI") }, onClick = { menuOpen.value = false; onAsk() })
                    DropdownMenuItem(text = { Text("调整日期") }, onClick = { menuOpen.value = false; onEditDates() })
                    DropdownMenuItem(
                        text = { Text("已出生", color = MaterialTheme.colorScheme.error) },
                        onClick = { menuOpen.value = false; onEnd() },
                    )
                    DropdownMenuItem(
                        text = { Text("删除", color = MaterialTheme.colorScheme.error) },
                        onClick = { menuOpen.value = false; onDelete() },
                    )
                }
            }
        }
        // Gestational week first, due date below it, LMP date smallest.
        Text(
            text = PregnancyMath.gestationalText(pregnancy.dueDate, today),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = PregnancyMath.dueLineText(pregnancy.dueDate, today),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The LMP line and its spacer appear only when lmpDate is set; the due date is always
        // shown.
        pregnancy.lmpDate?.let { lmp ->
            Spacer(Modifier.height(2.dp))
            Text(
                text = PregnancyMath.lmpLineText(lmp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        // Status rows: a label plus a tappable value; the checkup shows its date together with the delta.
        if (nextCheckup != null) {
            val due = TaskSchedule.dueDate(nextCheckup)
            val days = TaskSchedule.daysUntil(due, today)
            Row(
                modifier = Modifier.fillMaxWidth()
                    .semantics(mergeDescendants = true) {}
                    .clickable { onOpenTask(nextCheckup) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("下次产检", modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium)
                // days is negative once the due date has passed, so it is negated for display:
                // days = -3 gives "已逾期 3 天". Zero reads as today, and only the overdue case
                // switches the value to the error color.
                val delta = when {
                    days < 0 -> "已逾期 ${-days} 天"
                    days == 0 -> "今天"
                    else -> "$days 天后"
                }
                Text(
                    text = "${mdDate(due)} · $delta",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (days < 0) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Shown in place of the checkup row when no next checkup exists, so this case has no
            // tap target.
            Text(
                text = "还没有记下次产检",
                modifier = Modifier.padding(vertical = 6.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Order matters: totalCount == 0 is tested before the "all checked" case, because an empty
        // bag has 0 == 0 and would otherwise read as fully packed. A null bag means none exists
        // yet, while zero items means one exists but is empty.
        val (bagText, bagColor) = when {
            birthBag == null -> "还没准备" to MaterialTheme.colorScheme.onSurfaceVariant
            birthBag.totalCount == 0 -> "还没有条目" to MaterialTheme.colorScheme.onSurfaceVariant
            birthBag.checkedCount == birthBag.totalCount -> "都备齐了" to MaterialTheme.colorScheme.primary
            else -> "已备 ${birthBag.checkedCount} / ${birthBag.totalCount}" to
                    MaterialTheme.colorScheme.onSurfaceVariant
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = true) {}
                .clickable { onOpenBirthBag() }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("待产包", modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium)
            Text(bagText, style = MaterialTheme.typography.bodyMedium, color = bagColor)
            Spacer(Modifier.width(6.dp))
            // The arrow is decorative; the merged row already carries the label and status text.
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        TextButton(onClick = onAddCheckup) { Text("＋ 下次产检") }
        Spacer(Modifier.height(4.dp))
        FilledTonalButton(onClick = onBirth, modifier = Modifier.fillMaxWidth()) { Text("已出生") }
    }
}
