package io.github.ixveren.jiarenxia.reminder

import java.time.LocalDateTime
import java.time.LocalTime

/** Reminder times are kept as minutes of the day (hour * 60 + minute). */
object ReminderTiming {
    fun timeOf(minuteOfDay: Int): LocalTime = LocalTime.of(minuteOfDay / 60 % 24, minuteOfDay % 60)

    /** "HH:mm", 24-hour. */
    fun format(minuteOfDay: Int): String = "%02d:%02d".format(minuteOfDay / 60 % 24, minuteOfDay % 60)

    /** The first moment at [minuteOfDay] strictly after [now]: today if it is still ahead, else tomorrow. */
    fun nextAt(minuteOfDay: Int, now: LocalDateTime): LocalDateTime {
        val today = now.toLocalDate().atTime(timeOf(minuteOfDay))
        return if (today.isAfter(now)) today else today.plusDays(1)
    }
}
