/*
 * Wraps four kinds of reminder rows in one sealed type so a timeline can handle them alike by
 * date; since it is sealed, a when over the four classes needs no else branch.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import io.github.ixveren.jiarenxia.domain.DateRow
import io.github.ixveren.jiarenxia.domain.tomb.TombEvent
import io.github.ixveren.jiarenxia.reminder.BirthdayRow
import java.time.LocalDate

/** 提醒时间线上的一条统一项：四种行各自实现，都带一个 [date]。 */
sealed interface TimelineItem {
    /**
     * No backing field holds this value; each read fetches it from the wrapped row.
     */
    val date: LocalDate

    class Bday(val row: BirthdayRow) : TimelineItem {
        override val date: LocalDate get() = row.nextSolar
    }

    class Task(val row: TaskRow) : TimelineItem {
        override val date: LocalDate get() = row.dueDate
    }

    class DateItem(val row: DateRow) : TimelineItem {
        override val date: LocalDate get() = row.occurrence
    }

    /** 上坟日事件（节日、忌日、做七）。 */
    class Tomb(val event: TombEvent) : TimelineItem {
        override val date: LocalDate get() = event.date
    }
}
