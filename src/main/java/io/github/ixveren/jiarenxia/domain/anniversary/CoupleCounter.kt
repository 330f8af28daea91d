/*
 * Finds 我's spouse from the first SPOUSE row that touches 我. It then picks the earliest
 * couple-shared date of either partner that is not in the future, and counts days from it with
 * LifeDays, where that date is day 1. The note counts down to the next milestone. The result is
 * null when there is no self, no spouse or no usable date.
 */
package io.github.ixveren.jiarenxia.domain.anniversary

import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.domain.LifeDays
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.reminder.ReminderSnapshot
import java.time.LocalDate

/** The "恋" card: how long 我 and the spouse have been together, from their earliest shared date (相恋, 领证 or 结婚). */
object CoupleCounter {
    data class CoupleLine(val partnerId: String, val title: String, val note: String?)

    /**
     * These milestones are checked in order before falling back to whole thousands; for n = 1314
     * none is larger, so the result is (1314 / 1000 + 1) * 1000 = 2000.
     */
    private val MILESTONES = listOf(100, 520, 1000, 1314)
    private val VERBS = mapOf(
        ImportantDateType.DATING_ANNIVERSARY to "相恋",
        ImportantDateType.LICENSE_ANNIVERSARY to "领证",
        ImportantDateType.WEDDING_ANNIVERSARY to "结婚",
    )

    /** The next milestone after day [n]: 100, 520, 1000, 1314, then each whole thousand. */
    fun nextMilestone(n: Int): Int = MILESTONES.firstOrNull { it > n } ?: (n / 1000 + 1) * 1000

    fun line(s: ReminderSnapshot, today: LocalDate, lunar: LunarCalendar): CoupleLine? {
        val selfId = s.self?.id ?: return null
        val partner = s.relationships.firstOrNull { it.type == RelationshipType.SPOUSE && (it.sourcePersonId == selfId || it.targetPersonId == selfId) }
            ?.let { if (it.sourcePersonId == selfId) it.targetPersonId else it.sourcePersonId } ?: return null
        // Dates with an unknown year give null from solarOf and drop out, and future dates are
        // skipped, so n is at least 1.
        val (date, from) = s.dates.filter { it.type.isCoupleShared && (it.personId == selfId || it.personId == partner) }
            .mapNotNull { d -> LifeDays.solarOf(d, lunar)?.let { d to it } }
            .filter { !it.second.isAfter(today) }.minByOrNull { it.second } ?: return null
        val n = LifeDays.dayNumber(from, today)
        val next = nextMilestone(n)
        // For example, a 相恋 date of 2020-01-01 seen on 2020-04-10 is 100 days earlier, so n = 101,
        // the next milestone is 520, and the note reads 419 days to go.
        return CoupleLine(partner, "和${s.labelOf(partner)}${VERBS[date.type]}第 $n 天", "离第 $next 天还有 ${next - n} 天")
    }
}
