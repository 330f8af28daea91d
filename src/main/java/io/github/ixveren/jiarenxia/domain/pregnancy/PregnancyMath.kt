package io.github.ixveren.jiarenxia.domain.pregnancy

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Gestational week and date ranges; weeks count back 280 days from the due date. */
object PregnancyMath {
    private const val TERM_DAYS = 280L
    private val FULL = DateTimeFormatter.ofPattern("yyyy年M月d日")

    fun dueFromLmp(lmp: LocalDate): LocalDate = lmp.plusDays(TERM_DAYS)

    /** "孕12周3天" (days since the reckoned last period; never below 0). */
    fun gestationalText(due: LocalDate, today: LocalDate): String {
        val days = (TERM_DAYS - ChronoUnit.DAYS.between(today, due)).coerceAtLeast(0)
        val rest = days % 7
        return "孕${days / 7}周" + if (rest > 0) "${rest}天" else ""
    }

    fun dueLineText(due: LocalDate, today: LocalDate): String {
        val left = ChronoUnit.DAYS.between(today, due)
        val rel = when {
            left > 0 -> "还有 $left 天"
            left == 0L -> "就是今天"
            else -> "已过 ${-left} 天"
        }
        return "预产期 ${due.format(FULL)} · $rel"
    }

    fun lmpLineText(lmp: LocalDate): String = "末次月经 ${lmp.format(FULL)}"

    /** From 6 weeks ago to 40 weeks ahead. */
    fun isDueInValidRange(due: LocalDate, today: LocalDate): Boolean =
        !due.isBefore(today.minusWeeks(6)) && !due.isAfter(today.plusWeeks(40))

    /** From 46 weeks ago to today. */
    fun isLmpInValidRange(lmp: LocalDate, today: LocalDate): Boolean =
        !lmp.isBefore(today.minusWeeks(46)) && !lmp.isAfter(today)
}
