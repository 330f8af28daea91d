package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.core.model.PregnancyStatus
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard

// Pregnancy history card: lists the ended pregnancies and lets each one be opened.
@Composable
fun PregnancyHistoryCard(
    pregnancies: List<Pregnancy>,
    onOpen: (Pregnancy) -> Unit,
) {
    // Every status other than ACTIVE passes, so any further status still gets a row; the when
    // below gives it an empty second line.
    val ended = pregnancies.filter { it.status != PregnancyStatus.ACTIVE }
    // With no ended pregnancies the function returns before JrxCard, so no empty card or title is
    // drawn.
    if (ended.isEmpty()) return
    JrxCard(modifier = Modifier.fillMaxWidth()) {
        SectionTitle("孕期记录")
        // Rows keep the order of the given list.
        ended.forEach { p ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(p) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "预产期 ${cnFullDate(p.dueDate)}",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    val endText = when (p.status) {
                        // When endedOn is null only the label shows, without the " · " separator.
                        PregnancyStatus.ENDED -> "已结束" + (p.endedOn?.let { " · " + cnFullDate(it) } ?: "")
                        PregnancyStatus.BORN -> "宝宝已出生" + (p.endedOn?.let { " · " + cnFullDate(it) } ?: "")
                        else -> ""
                    }
                    Text(
                        text = endText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
