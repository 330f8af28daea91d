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
 * Lunar ↔ solar conversion: the official calendar's years 1949–2100 from [TABLE], other years on the
 * platform's ICU Chinese calendar (which misses by a day where a new moon falls close to midnight
 * Beijing time, as 正月 2027 does). A lunar year is named by the solar year in which its first month
 * begins (农历1960年 starts in early 1960).
 */
@Singleton
class LunarCalendar @Inject constructor() {
    /** The leap month of lunar [year] (e.g. 2 for 闰二月), or null when the year has none. */
    fun leapMonthOf(year: Int): Int? {
        TABLE.getOrNull(year - FIRST_YEAR)?.let { return (it shr 13 and 0xf).takeIf { m -> m > 0 } }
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
        TABLE.getOrNull(year - FIRST_YEAR)?.let { v ->
            val leapMonth = v shr 13 and 0xf
            val lengths = List(if (leapMonth > 0) 13 else 12) { 29 + (v shr it and 1) }
            val i = month - 1 + if (leapMonth in 1 until month || leap && leapMonth == month) 1 else 0
            return LocalDate.ofYearDay(year, (v shr 17) + 1).plusDays(lengths.take(i).sum() + day.coerceAtMost(lengths[i]) - 1L)
        }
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

        const val FIRST_YEAR = 1949

        /**
         * Lunar years 1949–2100, one value each: bits 17 up, 正月初一's day of the solar year less one;
         * bits 13–16, the leap month (0: none); bit i, month i in order (a leap month after its
         * ordinary one) has 30 days, else 29. Worked out from the sun's and moon's positions by the
         * official rules: Beijing time (UTC+8), a month begins on the day of its new moon, the month
         * holding 冬至 is 冬月, and of thirteen months from one 冬月 to the next the first without a
         * principal solar term is the leap month (so 2033 has 闰冬月). The closest call is 2057's 九月,
         * whose new moon falls some ten seconds before midnight (9月28日).
         */
        val TABLE = intArrayOf(
            0x38f52d, 0x5e0536, 0x480aad, 0x34b5aa, 0x5805b2, 0x420da5, 0x2e7d4a, 0x540d4a,
            0x3d0a95, 0x600a97, 0x4c0556, 0x36cab5, 0x5a0ad5, 0x4606d2, 0x308ea5, 0x560ea5,
            0x40064a, 0x286c97, 0x4e0a9b, 0x3af55a, 0x5e056a, 0x480b69, 0x34b752, 0x5a0b52,
            0x420b25, 0x2c964b, 0x520a4b, 0x3d14ab, 0x6002ad, 0x4a056d, 0x36cb69, 0x5c0da9,
            0x460d92, 0x309d25, 0x560d25, 0x415a4d, 0x640a56, 0x4e02b6, 0x38c5b5, 0x5e06d5,
            0x480ea9, 0x34be92, 0x5a0e92, 0x440d26, 0x2c6a56, 0x500a57, 0x3d14d6, 0x62035a,
            0x4a06d5, 0x36b6c9, 0x5c0749, 0x460693, 0x2e952b, 0x54052b, 0x3e0a5b, 0x2a555a,
            0x4e056a, 0x38fb55, 0x600ba4, 0x4a0b49, 0x32ba93, 0x580a95, 0x42052d, 0x2c8aad,
            0x500ab5, 0x3d35aa, 0x6205d2, 0x4c0da5, 0x36dd4a, 0x5c0d4a, 0x460c95, 0x30952e,
            0x540556, 0x3e0ab5, 0x2a55b2, 0x5006d2, 0x38cea5, 0x5e0725, 0x48064b, 0x32ac97,
            0x560cab, 0x42055a, 0x2c6ad6, 0x520b69, 0x3d7752, 0x620b52, 0x4c0b25, 0x36da4b,
            0x5a0a4b, 0x4404ab, 0x2ea55b, 0x5405ad, 0x3e0b6a, 0x2a5b52, 0x500d92, 0x3afd25,
            0x5e0d25, 0x480a55, 0x32b4ad, 0x5804b6, 0x4005b5, 0x2c6daa, 0x520ec9, 0x3f1e92,
            0x620e92, 0x4c0d26, 0x36ca56, 0x5a0a57, 0x440556, 0x2e86d5, 0x540755, 0x400749,
            0x286e93, 0x4e0693, 0x38f52b, 0x5e052b, 0x460a5b, 0x32b55a, 0x58056a, 0x420b65,
            0x2c974a, 0x520b4a, 0x3d1a95, 0x620a95, 0x4a052d, 0x34caad, 0x5a0ab5, 0x4605aa,
            0x2e8ba5, 0x540da5, 0x400d4a, 0x2a7c95, 0x4e0c96, 0x38f94e, 0x5e0556, 0x480ab5,
            0x32b5b2, 0x5806d2, 0x420ea5, 0x2e8e4a, 0x50068b, 0x3b0c97, 0x6004ab, 0x4a055b,
            0x34cad6, 0x5a0b6a, 0x460752, 0x309725, 0x540b45, 0x3e0a8b, 0x28549b, 0x4e04ab,
        )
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
