package io.github.ixveren.jiarenxia.domain

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.reminder.ReminderSnapshot
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** The "我" card: today is which day of 我's life (the birthday is day 1), and how far the next whole thousand is. */
object LifeDays {
    data class LifeLine(val personId: String, val title: String, val note: String?)

    /** The solar day a dated entry happened on (a lunar one converted); null while its year is unknown. */
    fun solarOf(d: ImportantDate, lunar: LunarCalendar): LocalDate? = d.year?.let { y ->
        if (d.calendarType == CalendarType.LUNAR) lunar.toSolar(y, d.month, d.day, d.isLeapMonth) else LocalDate.of(y, d.month, d.day)
    }

    /** Which day [today] is, counting [from] as day 1. */
    fun dayNumber(from: LocalDate, today: LocalDate): Int = ChronoUnit.DAYS.between(from, today).toInt() + 1

    fun line(s: ReminderSnapshot, today: LocalDate, lunar: LunarCalendar): LifeLine? {
        val self = s.self ?: return null
        val born = s.dates.firstOrNull { it.personId == self.id && it.type.isBirthday() }?.let { solarOf(it, lunar) } ?: return null
        val n = dayNumber(born, today).takeIf { it > 0 } ?: return null
        val next = (n / 1000 + 1) * 1000
        return LifeLine(self.id, "来到这世界的第 $n 天", "离第 $next 天还有 ${next - n} 天")
    }
}
