package io.github.ixveren.jiarenxia.domain.tomb

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/** 上坟的日子; the declaration order is the settings page's and the summary's. */
enum class TombDay { QINGMING, ZHONGYUAN, HANYI, CHUXI, DONGZHI, DEATH_DAY, MOURNING }

/** A deceased family member in the festival list; [label] is the title, or the name without one. */
data class TombMourner(
    val personId: String,
    val label: String,
    val name: String,
    val title: String?,
    val defaultOn: Boolean,
)

/** A deceased person with the death date (solar or lunar) and the days before its anniversary to remind. */
data class Departed(val personId: String, val label: String, val death: ImportantDate, val leadDays: List<Int>)

/**
 * One tomb day on the timeline: a festival for the switched-on mourners, or one person's 忌日 or 做七.
 * [leadDays]: how many days before [date] a notification goes out.
 */
data class TombEvent(
    val day: TombDay,
    val date: LocalDate,
    val title: String,
    val personIds: List<String>,
    val leadDays: List<Int>,
)

object TombCalendar {
    /** Festival names and their lead days, as the tomb settings page words them. */
    private val FESTIVALS = linkedMapOf(
        TombDay.QINGMING to ("清明" to listOf(7, 1)),
        TombDay.ZHONGYUAN to ("中元" to listOf(3, 0)),
        TombDay.HANYI to ("寒衣节" to listOf(3, 0)),
        TombDay.CHUXI to ("除夕" to listOf(1, 0)),
        TombDay.DONGZHI to ("冬至" to listOf(3, 0)),
    )

    /** 做七与百日: days after the day of death, which counts as the first day. */
    private val MOURNING = listOf("头七" to 6L, "三七" to 20L, "五七" to 34L, "七七" to 48L, "百日" to 99L)

    /** The solar date of festival [day] in [year]; 除夕 is the eve of lunar year [year] + 1. */
    fun festivalDate(day: TombDay, year: Int, zhongyuanDay: Int, lunar: LunarCalendar): LocalDate = when (day) {
        TombDay.QINGMING -> SolarTerms.date(year, 15.0)
        TombDay.DONGZHI -> SolarTerms.date(year, 270.0)
        TombDay.ZHONGYUAN -> lunar.toSolar(year, 7, if (zhongyuanDay == 14) 14 else 15)
        TombDay.HANYI -> lunar.toSolar(year, 10, 1)
        TombDay.CHUXI -> lunar.toSolar(year + 1, 1, 1).minusDays(1)
        else -> throw IllegalArgumentException("$day is not a festival")
    }

    /**
     * The next tomb day of each kind in [days] on or after [today]: festivals only when some mourner is
     * switched on ([mourners]), 忌日 for each of [departed], 做七 while one is still ahead (death year needed).
     */
    fun events(
        today: LocalDate,
        days: Set<TombDay>,
        zhongyuanDay: Int,
        mourners: List<TombMourner>,
        departed: List<Departed>,
        lunar: LunarCalendar,
    ): List<TombEvent> = buildList {
        if (mourners.isNotEmpty()) for ((day, nameLead) in FESTIVALS) if (day in days) {
            val date = (today.year - 1..today.year + 1).map { festivalDate(day, it, zhongyuanDay, lunar) }.first { it >= today }
            val who = mourners.joinToString("、") { it.label }
            add(TombEvent(day, date, "${nameLead.first} · 给${who}上坟", mourners.map { it.personId }, nameLead.second))
        }
        for (p in departed) {
            val d = p.death
            if (TombDay.DEATH_DAY in days) {
                val date = lunar.nextSolar(d.calendarType, d.month, d.day, d.isLeapMonth, today)
                add(TombEvent(TombDay.DEATH_DAY, date, "${p.label}忌日", listOf(p.personId), p.leadDays))
            }
            val year = d.year
            if (TombDay.MOURNING in days && year != null) {
                val died = if (d.calendarType == CalendarType.LUNAR) lunar.toSolar(year, d.month, d.day, d.isLeapMonth)
                else LocalDate.of(year, d.month, d.day)
                MOURNING.map { (name, after) -> name to died.plusDays(after) }.firstOrNull { it.second >= today }
                    ?.let { (name, date) -> add(TombEvent(TombDay.MOURNING, date, "${p.label}$name", listOf(p.personId), listOf(1, 0))) }
            }
        }
    }
}

/** The 24 solar terms from the sun's apparent longitude (low-precision formulae, within minutes). */
object SolarTerms {
    /** The China-time (UTC+8) date on which the sun reaches [longitude] degrees in [year] (清明 15, 冬至 270). */
    fun date(year: Int, longitude: Double): LocalDate {
        var jd = LocalDate.of(year, 3, 20).toEpochDay() + 2440587.5 + longitude / 360 * YEAR
        repeat(6) { jd += ((longitude - sunLongitude(jd) + 540) % 360 - 180) / 360 * YEAR }
        // jd is dynamical time; ΔT is about 69 s.
        val china = jd - 69.0 / 86400 + 8.0 / 24 + 0.5
        return LocalDate.ofEpochDay(floor(china).toLong() - 2440588)
    }

    private const val YEAR = 365.2422

    private fun sunLongitude(jd: Double): Double {
        val t = (jd - 2451545.0) / 36525
        val l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t
        val m = rad(357.52911 + 35999.05029 * t - 0.0001537 * t * t)
        val c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m) + (0.019993 - 0.000101 * t) * sin(2 * m) +
            0.000289 * sin(3 * m)
        val omega = rad(125.04 - 1934.136 * t)
        return ((l0 + c - 0.00569 - 0.00478 * sin(omega)) % 360 + 360) % 360
    }

    private fun rad(deg: Double) = deg * PI / 180
}
