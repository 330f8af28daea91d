package io.github.ixveren.jiarenxia.domain.lunar

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import io.github.ixveren.jiarenxia.core.model.CalendarType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.YearMonth
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Lunar ↔ solar conversion on the platform's ICU Chinese calendar. A lunar year is named by the
 * solar year in which its first month begins (农历1960年 starts in early 1960).
 */
@Singleton
class LunarCalendar @Inject constructor() {
    /** The leap month of lunar [year] (e.g. 2 for 闰二月), or null when the year has none. */
    fun leapMonthOf(year: Int): Int? {
        val c = at(year, 1, 1, false)
        // Thirteen lunations from 正月 reach every month a leap year can hold.
        repeat(12) {
            c.add(ChineseCalendar.MONTH, 1)
            if (c.get(ChineseCalendar.EXTENDED_YEAR) != year + YEAR_OFFSET) return null
            if (c.get(ChineseCalendar.IS_LEAP_MONTH) == 1) return c.get(ChineseCalendar.MONTH) + 1
        }
        return null
    }

    /**
     * The solar date of lunar [year]/[month]/[day]. A leap month the year lacks falls back to the
     * ordinary month, and day 30 of a short month to its last day.
     */
    fun toSolar(year: Int, month: Int, day: Int, leap: Boolean = false): LocalDate {
        val c = at(year, month, 1, leap && leapMonthOf(year) == month)
        c.set(ChineseCalendar.DAY_OF_MONTH, day.coerceAtMost(c.getActualMaximum(ChineseCalendar.DAY_OF_MONTH)))
        return Instant.ofEpochMilli(c.timeInMillis).atZone(ZoneOffset.UTC).toLocalDate()
    }

    /** The first solar day on or after [today] on which a yearly date of [month]/[day] falls. */
    fun nextSolar(calendar: CalendarType, month: Int, day: Int, leap: Boolean, today: LocalDate): LocalDate =
        (today.year - 1..today.year + 1).asSequence().map { y ->
            if (calendar == CalendarType.LUNAR) toSolar(y, month, day, leap)
            else YearMonth.of(y, month).let { it.atDay(day.coerceAtMost(it.lengthOfMonth())) }
        }.first { !it.isBefore(today) }

    private fun at(year: Int, month: Int, day: Int, leap: Boolean) = ChineseCalendar(TimeZone.GMT_ZONE).apply {
        clear()
        set(ChineseCalendar.EXTENDED_YEAR, year + YEAR_OFFSET)
        set(ChineseCalendar.MONTH, month - 1)
        set(ChineseCalendar.IS_LEAP_MONTH, if (leap) 1 else 0)
        set(ChineseCalendar.DAY_OF_MONTH, day)
    }

    private companion object {
        /** ICU counts Chinese years from 2637 BC: extended year 4597 begins in 1960. */
        const val YEAR_OFFSET = 2637
    }
}

/** Chinese names of lunar months and days. */
object LunarFormat {
    private val MONTHS = listOf("正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月")
    private val DIGITS = listOf("", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    /** Twelve names; index i is month i + 1. */
    fun monthNames(): List<String> = MONTHS

    /** 初一 … 初十, 十一 … 二十, 廿一 … 三十. */
    fun dayName(day: Int): String = when {
        day <= 10 -> "初" + DIGITS[day]
        day < 20 -> "十" + DIGITS[day - 10]
        day == 20 -> "二十"
        day < 30 -> "廿" + DIGITS[day - 20]
        else -> "三十"
    }
}
