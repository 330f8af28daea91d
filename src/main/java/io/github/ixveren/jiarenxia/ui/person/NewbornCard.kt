/*
 * Renders a newborn card with two celebration dates, full month and hundred days, plus an optional
 * postnatal checklist row, and lets the user set each date by hand through a date picker.
 * NewbornCard keeps one piece of local state, the celebration kind being edited. Tapping a
 * CelebrationRow sets it, which opens the picker dialog. Picking a date, choosing the reset button
 * or dismissing clears it again. Results leave only through the callbacks: onSetCelebration with a
 * date or null, onOpenChecklist with the checklist id, and onAsk.
 */
package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.BabyCelebrationKind
import io.github.ixveren.jiarenxia.ui.common.JrxDatePickerDialog
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.designsystem.JrxIcons
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable
fun NewbornCard(
    card: NewbornCardState,
    today: LocalDate,
    onSetCelebration: (kind: BabyCelebrationKind, date: LocalDate?) -> Unit,
    onOpenChecklist: (checklistId: String) -> Unit,
    onAsk: () -> Unit = {},
) {
    // A non-null value means the picker is open for that kind. Every dialog exit sets it back to
    // null before calling out, so the dialog closes however it ends.
    var pickKind by remember { mutableStateOf<BabyCelebrationKind?>(null) }

    JrxCard(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("新生宝宝")
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onAsk) {
                Icon(JrxIcons.Forum, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("问问助手", style = MaterialTheme.typography.labelMedium)
            }
        }
        // The two celebration rows differ only in their label, the card fields they read and the
        // kind their click stores.
        CelebrationRow(
            label = "满月",
            event = card.fullMonth,
            byBirth = card.fullMonthByBirth,
            overridden = card.fullMonthOverride,
            today = today,
            onClick = { pickKind = BabyCelebrationKind.FULL_MONTH },
        )
        CelebrationRow(
            label = "百天",
            event = card.hundredDays,
            byBirth = card.hundredByBirth,
            overridden = card.hundredOverride,
            today = today,
            onClick = { pickKind = BabyCelebrationKind.HUNDRED_DAYS },
        )
        // Hide the row when there is no checklist; an empty one reads "还没有条目", so "0 / 0" never
        // appears. The null check also lets the click pass a non-null id.
        if (card.postnatalChecklistId != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .semantics(mergeDescendants = true) { }
                    .clickable { onOpenChecklist(card.postnatalChecklistId) }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "出生后要办的事",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // For example, 2 done out of 5 shows "已办 2 / 5".
                Text(
                    if (card.postnatalTotal == 0) "还没有条目" else "已办 ${card.postnatalDone} / ${card.postnatalTotal}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(6.dp))
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.width(18.dp).height(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The dialog is emitted after JrxCard, not inside it, and exists only while pickKind is set.
    // The exhaustive when preselects the date the row currently shows for that kind.
    pickKind?.let { kind ->
        val current = when (kind) {
            BabyCelebrationKind.FULL_MONTH -> card.fullMonth
            BabyCelebrationKind.HUNDRED_DAYS -> card.hundredDays
        }
        JrxDatePickerDialog(
            current = current,
            onPick = { picked ->
                pickKind = null
                onSetCelebration(kind, picked)
            },
            onDismiss = { pickKind = null },
        ) {
            // This extra action is passed as the dialog's trailing content. It sends null instead
            // of a date for the chosen kind.
            TextButton(
                onClick = {
                    pickKind = null
                    onSetCelebration(kind, null) // null = 清除手填，回到按出生日算
                },
            ) {
                Text("按出生日算")
            }
        }
    }
}

/**
 * Draws one tappable celebration line with the date and a countdown. Below it, a hint shows the
 * birth-based date when the user has entered a different date by hand.
 */
@Composable
private fun CelebrationRow(
    label: String,
    event: LocalDate,
    byBirth: LocalDate,
    overridden: Boolean,
    today: LocalDate,
    onClick: () -> Unit,
) {
    // This is the signed day count from today to the event. With today on March 1, an event on
    // March 11 gives 10, shown as "还有 10 天". An event on February 25 gives -5, shown as "已过 5 天".
    val days = ChronoUnit.DAYS.between(today, event).toInt()
    val rel = when {
        days > 0 -> "还有 $days 天"
        days == 0 -> "就是今天"
        else -> "已过 ${-days} 天"
    }
    // Clickable comes before padding, so the padded area and the hint line below are part of one
    // tap target.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Text(
                "${cnFullDate(event)} · $rel",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            Icon(
                Icons.Rounded.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.width(18.dp).height(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The hint needs both conditions. An override that lands on the same day as the
        // birth-based date shows nothing, and without an override event is not compared at all.
        if (overridden && event != byBirth) {
            Text(
                "按出生日算是 ${mdDate(byBirth)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
