package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.data.ChecklistProgress
import java.time.LocalDate

// History dialog for a past pregnancy: lists its tasks and baby details and
// offers a delete action that asks for confirmation first.
@Composable
fun PregnancyHistoryDialog(
    pregnancy: Pregnancy,
    tasks: List<FamilyTask>,
    today: LocalDate,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    birthBag: ChecklistProgress? = null,
    onOpenBirthBag: (ChecklistProgress) -> Unit = {},
    babyNames: List<String> = emptyList(),
    onAppendBirth: () -> Unit = {},
    postnatal: ChecklistProgress? = null,
    onOpenPostnatal: (ChecklistProgress) -> Unit = {},
) {
    // Delete never fires from the first tap; it only sets this flag, and the confirmation's OK
    // does the real delete.
    var showDelete by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("历史任务") },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty list still shows one placeholder line, the same text a blank name gets
                // below.
                if (babyNames.isEmpty()) {
                    Text(
                        "宝宝：未填写姓名",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    babyNames.forEachIndexed { index, name ->
                        val display = name.ifBlank { "未填写姓名" }
                        // Numbering only appears with more than one baby. For two names, blank and
                        // filled, the lines read 宝宝1 with the placeholder, then 宝宝2 with the name.
                        val line =
                            if (babyNames.size > 1) "宝宝${index + 1}：$display" else "宝宝：$display"
                        Text(
                            line,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Shown whatever babyNames holds, so a birth can be added even when none are
                // recorded.
                TextButton(onClick = onAppendBirth) {
                    // The text beside the icon is the label, so the icon has no content
                    // description.
                    Icon(Icons.Filled.Add, contentDescription = null)
                    Text("追加生产记录")
                }
                // Each card shows only when its progress is non-null, and a tap hands back that
                // same progress object.
                if (birthBag != null) {
                    OutlinedCard(onClick = { onOpenBirthBag(birthBag) }) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "待产包清单",
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.Medium,
                                )
                                // The suffix follows only the completed flag, not the counts, so
                                // 5/5 without completed shows no suffix.
                                Text(
                                    "${birthBag.answeredCount}/${birthBag.checkItemCount} 已完成" +
                                        if (birthBag.completed) " · 已完成" else "",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                if (postnatal != null) {
                    OutlinedCard(onClick = { onOpenPostnatal(postnatal) }) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "产后回访清单",
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.Medium,
                                )
                                Text(
                                    "${postnatal.answeredCount}/${postnatal.checkItemCount} 已完成" +
                                        if (postnatal.completed) " · 已完成" else "",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                // Tasks come after the checklist cards, in the order given.
                tasks.forEach { task ->
                    FamilyTaskRow(
                        task = task,
                        today = today,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        dismissButton = {
            TextButton(onClick = { showDelete = true }) {
                Icon(Icons.Filled.Delete, contentDescription = null)
                Text("删除")
            }
        },
    )

    // The confirmation is drawn beside the history dialog, not inside it, so it stays up over it.
    // The flag is cleared before onDelete runs, so the confirmation closes even if the caller then
    // removes this dialog.
    if (showDelete) {
        PregnancyDeleteDialog(
            onConfirm = {
                showDelete = false
                onDelete()
            },
            onDismiss = { showDelete = false },
        )
    }
}
