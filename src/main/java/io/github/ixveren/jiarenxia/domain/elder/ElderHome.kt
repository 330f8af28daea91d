package io.github.ixveren.jiarenxia.domain.elder

import io.github.ixveren.jiarenxia.domain.PersonOverview
import java.time.LocalDate

/** The rows of the elder-mode pages. */
object ElderHome {
    enum class UpcomingKind { BIRTHDAY, DATE, TASK, TOMB }

    /** A day within the next 30: [dayLabel] is "今天", "明天" or "N 天后". */
    data class UpcomingRow(
        val kind: UpcomingKind,
        val date: LocalDate,
        val personId: String?,
        val dayLabel: String,
        val title: String,
        val subtitle: String?,
    )

    /** [label] is the title as seen from "我", else the name; the name shows beneath only when [hasTitle]. */
    data class MemberRow(
        val personId: String,
        val avatarPath: String?,
        val label: String,
        val name: String,
        val hasTitle: Boolean,
    )

    /** The engine's word for a person it cannot place. */
    private const val NO_TITLE = "暂无称谓"

    fun memberRow(o: PersonOverview): MemberRow {
        val title = o.displayTitle.takeIf { it.isNotEmpty() && it != NO_TITLE && it != o.person.name }
        return MemberRow(o.person.id, o.person.avatarPath, title ?: o.person.name, o.person.name, title != null)
    }
}
