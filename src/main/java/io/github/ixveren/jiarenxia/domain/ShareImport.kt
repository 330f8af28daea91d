/*
 * Builds a FamilyGraph from shared persons, relationships and dates, turning lunar dates with a
 * known year into solar ones.
 */
package io.github.ixveren.jiarenxia.domain

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.FamilyGraph
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar

/** 别家带来的资料拼成的关系图。 */
object ShareImport {
    /** 农历生日换成公历，年龄先后才和公历生日可比。 */
    fun graphOf(persons: List<Person>, relationships: List<Relationship>, dates: List<ImportantDate>, lunar: LunarCalendar) =
        FamilyGraph(persons, relationships, dates.map { d ->
            val y = d.year
            // Solar dates pass through unchanged. Lunar dates without a year also stay as they
            // are, since they cannot be converted.
            if (d.calendarType != CalendarType.LUNAR || y == null) d
            else lunar.toSolar(y, d.month, d.day, d.isLeapMonth).let {
                // The leap flag is cleared because it has no meaning for a solar date.
                d.copy(calendarType = CalendarType.SOLAR, isLeapMonth = false, year = it.year, month = it.monthValue, day = it.dayOfMonth)
            }
        })
}
