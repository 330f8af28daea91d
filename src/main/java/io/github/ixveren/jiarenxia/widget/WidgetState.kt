package io.github.ixveren.jiarenxia.widget

import androidx.glance.unit.ColorProvider
import io.github.ixveren.jiarenxia.domain.LifeDays
import io.github.ixveren.jiarenxia.domain.anniversary.CoupleCounter
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.reminder.ReminderCategory
import io.github.ixveren.jiarenxia.reminder.ReminderRows
import io.github.ixveren.jiarenxia.reminder.ReminderSnapshot
import io.github.ixveren.jiarenxia.ui.reminder.TimelineItem
import io.github.ixveren.jiarenxia.ui.reminder.timelineItems
import io.github.ixveren.jiarenxia.ui.reminder.titleOf
import java.time.LocalDate

/** What the widget shows: the timeline with its cards, nothing to show, storage not yet unlocked, or a failed read. */
sealed interface WidgetState {
    data class Ready(val items: List<WidgetItem>, val couple: CoupleCounter.CoupleLine?, val life: LifeDays.LifeLine?) : WidgetState
    data object Empty : WidgetState
    data object Locked : WidgetState
    data object Error : WidgetState
}

enum class WidgetItemKind { BIRTHDAY, ANNIVERSARY, MEMORIAL, CONTACT, TASK }

/** One row; [daysUntil] is negative when overdue. A tap opens [personId], else [taskId], else the reminder tab. */
data class WidgetItem(
    val key: String,
    val kind: WidgetItemKind,
    val title: String,
    val note: String?,
    val daysUntil: Int,
    val personId: String?,
    val taskId: String?,
)

data class TimelineGroup(val label: String, val items: List<WidgetItem>)

/** A row's badge letter and its colours. */
data class KindStyle(val badge: String, val container: ColorProvider, val content: ColorProvider)

/** The widget's rows: the reminder timeline from the overdue to 30 days on, and the homes due for a visit. */
fun widgetState(s: ReminderSnapshot, today: LocalDate, lunar: LunarCalendar): WidgetState {
    val timeline = timelineItems(s, today, lunar).map { item ->
        val days = ReminderRows.days(item.date, today)
        when (item) {
            is TimelineItem.Bday -> WidgetItem("b:${item.row.personId}", WidgetItemKind.BIRTHDAY, titleOf(item), null, days, item.row.personId, null)
            is TimelineItem.DateItem ->
                WidgetItem("d:${item.row.dateId}", WidgetItemKind.ANNIVERSARY, titleOf(item), null, days, item.row.personId, null)
            is TimelineItem.Tomb -> WidgetItem("m:${item.event.day}:${item.date}", WidgetItemKind.MEMORIAL, titleOf(item), null, days,
                item.event.personIds.firstOrNull(), null)
            is TimelineItem.Task -> WidgetItem("t:${item.row.taskId}", WidgetItemKind.TASK, titleOf(item), null, days, null, item.row.taskId)
        }
    }
    val visits = if (!s.prefs.isOn(ReminderCategory.CONTACT)) emptyList() else s.homePlans.map { plan ->
        val last = ReminderRows.visitBase(plan, s)
        WidgetItem("c:${plan.id}", WidgetItemKind.CONTACT, "回家看看${ReminderRows.homeLabel(plan, s)}",
            "离上次回家已经 ${ReminderRows.days(today, last)} 天", ReminderRows.days(last.plusDays(plan.intervalDays.toLong()), today),
            plan.members.firstOrNull(), null)
    }
    val items = (timeline + visits).filter { it.daysUntil <= 30 }.sortedBy { it.daysUntil }
    val couple = CoupleCounter.line(s, today, lunar)
    val life = LifeDays.line(s, today, lunar)
    return if (items.isEmpty() && couple == null && life == null) WidgetState.Empty else WidgetState.Ready(items, couple, life)
}
