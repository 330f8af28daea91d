/*
 * Picks the anniversary to show when a paired couple taps again and words it. display pools both
 * phones' dates and takes the first kind present in the order wedding, license, dating. It asks
 * LunarCalendar for that date's next solar day from today and flags kinds the two phones record
 * differently. text then chooses one of four sentences from the resulting Display.
 */
package io.github.ixveren.jiarenxia.domain.merge

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.nfc.TapProtocol.DateWire
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** 已配对的两人再碰一碰：按两边记的纪念日（结婚、领证、恋爱，取最先有的）写一句纪念语。 */
object TapMemorial {
    /** [dateCheckHint]：同一种纪念日两边记得不一样。 */
    data class Display(
        val label: String,
        val years: Int,
        val daysLeft: Long,
        val isAnniversary: Boolean,
        val dateCheckHint: Boolean,
    )

    fun display(mine: List<DateWire>, peer: List<DateWire>, today: LocalDate, lunar: LunarCalendar): Display {
        /**
         * True when a kind is on both phones but none of the peer's entries of that kind is sameAs
         * this one. Example: wedding on the 1st here and on the 2nd there.
         */
        val hint = mine.any { m -> peer.any { it.kind == m.kind } && peer.none { it.sameAs(m) } }
        val all = mine + peer
        /**
         * mine comes before peer in all, so when both phones record the chosen kind, this phone's
         * entry is used.
         */
        val d = listOf(TapProtocol.DATE_WEDDING, TapProtocol.DATE_LICENSE, TapProtocol.DATE_DATING)
            .firstNotNullOfOrNull { k -> all.firstOrNull { it.kind == k } }
            ?: return Display("", 0, 0, false, hint)
        val next = lunar.nextSolar(if (d.lunar) CalendarType.LUNAR else CalendarType.SOLAR, d.month, d.day, d.leapMonth, today)
        /**
         * A year of 0 means no year is known, so years is 0 and text leaves out the 周年 count.
         * Example: married 2015, next occurrence 2025 gives 10.
         */
        val years = if (d.year > 0) next.year - d.year else 0
        return Display(LABELS.getValue(d.kind), years, ChronoUnit.DAYS.between(today, next), next == today, hint)
    }

    fun text(d: Display): String = when {
        d.label.isEmpty() -> "又碰在了一起。记下你们的结婚纪念日，以后碰一碰会提醒"
        d.isAnniversary && d.years > 0 -> "今天是你们的${d.label}，${d.years} 周年"
        d.isAnniversary -> "今天是你们的${d.label}"
        else -> "离${d.label}还有 ${d.daysLeft} 天"
    }

    private val LABELS = mapOf(
        TapProtocol.DATE_WEDDING to "结婚纪念日",
        TapProtocol.DATE_LICENSE to "领证纪念日",
        TapProtocol.DATE_DATING to "恋爱纪念日",
    )
}
