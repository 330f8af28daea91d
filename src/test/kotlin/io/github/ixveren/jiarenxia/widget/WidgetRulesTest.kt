/*
 * Checks the two widget card rules on a fixed snapshot. LifeDays counts days since the self's
 * birthday, and CoupleCounter counts days since the couple's earliest shared date; each gives a
 * title and a note about the next milestone. snap() builds a ReminderSnapshot holding 我, his wife
 * 小红, a spouse relationship and the label 老婆 for her, plus the dates a test passes. Each test
 * gives the rule its own today, so nothing depends on the real date.
 */
package io.github.ixveren.jiarenxia.widget

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.domain.LifeDays
import io.github.ixveren.jiarenxia.domain.anniversary.CoupleCounter
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.reminder.ReminderPrefs
import io.github.ixveren.jiarenxia.reminder.ReminderSnapshot
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The widget's two cards (Robolectric for the platform's Chinese calendar). */
@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    /**
     * Runs under Robolectric because this calendar uses the platform's Chinese calendar.
     */
    private val lunar = LunarCalendar()

    private fun snap(vararg dates: ImportantDate) = ReminderSnapshot(
        listOf(Person(id = "me", name = "我", gender = Gender.MALE, isSelf = true), Person(id = "wife", name = "小红", gender = Gender.FEMALE)),
        listOf(Relationship(sourcePersonId = "wife", targetPersonId = "me", type = RelationshipType.SPOUSE)), mapOf("wife" to "老婆"),
        emptyList(), dates.toList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), ReminderPrefs(),
    )

    @Test
    fun lifeDaysCountFromALunarBirthdayAsDayOne() {
        val birthday = ImportantDate(personId = "me", type = ImportantDateType.BIRTHDAY, year = 1990, month = 8, day = 15, calendarType = CalendarType.LUNAR)
        // Today is 9,999 days after the lunar birthday's solar date. Counting the birthday as day
        // 1 gives day 10,000, and 11,000 − 10,000 leaves 1,000 days.
        val line = LifeDays.line(snap(birthday), lunar.toSolar(1990, 8, 15).plusDays(9_999), lunar)!!
        assertEquals("来到这世界的第 10000 天", line.title)
        assertEquals("离第 11000 天还有 1000 天", line.note)
    }

    @Test
    fun coupleCountsFromTheEarliestSharedDateToTheNextMilestone() {
        val s = snap(
            ImportantDate(personId = "me", type = ImportantDateType.WEDDING_ANNIVERSARY, year = 2021, month = 10, day = 1),
            ImportantDate(personId = "wife", type = ImportantDateType.DATING_ANNIVERSARY, year = 2020, month = 5, day = 20),
        )
        // The dating date 2020-05-20 is earlier than the wedding 2021-10-01, so counting starts
        // there even though it is stored on the wife. 519 days later is day 520, and 1,000 − 520
        // leaves 480.
        val line = CoupleCounter.line(s, LocalDate.of(2020, 5, 20).plusDays(519), lunar)!!
        assertEquals("wife", line.partnerId)
        assertEquals("和老婆相恋第 520 天", line.title)
        assertEquals("离第 1000 天还有 480 天", line.note)
        // 1314 lies between milestones; the next one is 2000.
        assertEquals(2000, CoupleCounter.nextMilestone(1314))
    }
}
