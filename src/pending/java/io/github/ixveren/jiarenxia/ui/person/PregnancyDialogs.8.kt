package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.core.model.PregnancyStatus
import io.github.ixveren.jiarenxia.data.ChecklistProgress
import io.github.ixveren.jiarenxia.reminder.TaskSchedule

// Content of the pregnancy history dialog: due date, last period, status, baby
// names, the check-up list and the birth-bag and postnatal checklist buttons.
@Composable
private fun PregnancyHistoryContent(
    pregnancy: Pregnancy,
    babyNames: List<String>,
    tasks: List<FamilyTask>,
    birthBag: ChecklistProgress?,
    postnatal: ChecklistProgress?,
    onDismiss: () -> Unit,
    onAppendBirth: () -> Unit,
    onOpenBirthBag: (ChecklistProgress) -> Unit,
    onOpenPostnatal: (ChecklistProgress) -> Unit
) {
    // Scrolls because the check-up list has no length limit.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("预产期 ${cnFullDate(pregnancy.dueDate)}", style = MaterialTheme.typography.bodyMedium)
        pregnancy.lmpDate?.let { lmp ->
            Text("末次月经 ${cnFullDate(lmp)}", style = MaterialTheme.typography.bodyMedium)
        }
        when (pregnancy.status) {
            PregnancyStatus.ENDED -> Text(
                "已结束于${pregnancy.endedOn?.let { " ${cnFullDate(it)}" }.orEmpty()}",
                style = MaterialTheme.typography.bodyMedium
            )

            PregnancyStatus.BORN -> Text(
                "宝宝出生于${pregnancy.endedOn?.let { " ${cnFullDate(it)}" }.orEmpty()}",
                style = MaterialTheme.typography.bodyMedium
            )

            // An active pregnancy gets no status line.
            PregnancyStatus.ACTIVE -> Unit
        }
        // Baby names and the add-baby button appear only for BORN. With no names, the name line is
        // skipped but the button still shows.
        if (pregnancy.status == PregnancyStatus.BORN) {
            if (babyNames.isNotEmpty()) {
                Text(
                    "宝宝：${babyNames.joinToString("、")}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The history dialog is dismissed before the follow-up action runs, so the two never
            // show at once. The birth-bag and postnatal buttons use the same order.
            TextButton(onClick = {
                onDismiss()
                onAppendBirth()
            }) { Text("再添一个宝宝") }
        }
        Spacer(Modifier.height(8.dp))
        Text("产检", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        if (tasks.isEmpty()) {
            Text(
                "没有产检记录",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            tasks.forEach { task ->
                val due = TaskSchedule.dueDate(task)
                // Done is checked before archived, so a task that is both done and archived shows
                // as done.
                val status = when {
                    task.done -> "已办"
                    task.archived -> "已归档"
                    else -> "未完成"
                }
                Text(
                    "${task.title} · ${mdDate(due)} · $status",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // The birth-bag and postnatal sections are omitted entirely when their checklist is null.
        birthBag?.let { bag ->
            Spacer(Modifier.height(8.dp))
            Text("待产包", style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = {
                onDismiss()
                onOpenBirthBag(bag)
            }) {
                Text("查看待产包（已备 ${bag.checkedCount} / ${bag.totalCount}）")
            }
        }
        postnatal?.let { checklist ->
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = {
                onDismiss()
                onOpenPostnatal(checklist)
            }) { Text("查看出生后要办的事（已办 ${checklist.checkedCount} / ${checklist.totalCount}）") }
        }
    }
}
