/*
 * Unit tests for the pure rules behind reminders: solar terms and tomb festivals, tomb events,
 * family ties, the daily alarm minute, messages for birthdays, tasks, home visits and medicine,
 * and ICS export. Every test builds its input through snap(). That helper fixes the same four
 * people and relationships and fills in only the lists the test passes. A single LunarCalendar is
 * handed to each rule that needs lunar dates.
 */
package io.github.ixveren.jiarenxia.reminder

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.ContactLog
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.HomePlan
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.MedReminderPref
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType.PARENT
import io.github.ixveren.jiarenxia.core.model.RelationshipType.SPOUSE
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.tomb.Departed
import io.github.ixveren.jiarenxia.domain.tomb.SolarTerms
import io.github.ixveren.jiarenxia.domain.tomb.TombCalendar
import io.github.ixveren.jiarenxia.domain.tomb.TombDay
import io.github.ixveren.jiarenxia.domain.tomb.TombMourner
import io.github.ixveren.jiarenxia.ui.reminder.ReminderIcs
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The date rules the reminders rest on (Robolectric for the platform's Chinese calendar). */
@RunWith(RobolectricTestRunner::class)
class ReminderRulesTest {
    private val lunar = LunarCalendar()
    private fun d(s: String) = LocalDate.parse(s)
    /**
     * wife appears only in rels and is not a Person in any snapshot. Grandma and the uncle are
     * both deceased, and grandma is the parent of both dad and the uncle.
     */
    private val me = Person(id = "me", name = "我", gender = Gender.MALE, isSelf = true)
    private val dad = Person(id = "dad", name = "爸", gender = Gender.MALE)
    private val grandma = Person(id = "gm", name = "奶", gender = Gender.FEMALE, livingStatus = LivingStatus.DECEASED)
    private val uncle = Person(id = "uncle", name = "叔", gender = Gender.MALE, livingStatus = LivingStatus.DECEASED)
    private val rels = listOf(
        Relationship(sourcePersonId = "dad", targetPersonId = "me", type = PARENT),
        Relationship(sourcePersonId = "gm", targetPersonId = "dad", type = PARENT),
        Relationship(sourcePersonId = "gm", targetPersonId = "uncle", type = PARENT),
        Relationship(sourcePersonId = "me", targetPersonId = "wife", type = SPOUSE),
    )

    /**
     * Every list defaults to empty, so each test supplies only the rows it checks. The prefs
     * always carry an empty tombDays set.
     */
    private fun snap(
        dates: List<ImportantDate> = emptyList(),
        prefs: List<ReminderPreference> = emptyList(),
        offsets: List<ReminderOffset> = emptyList(),
        tasks: List<FamilyTask> = emptyList(),
        contacts: List<ContactLog> = emptyList(),
        plans: List<HomePlan> = emptyList(),
        meds: List<Medication> = emptyList(),
        medPrefs: List<MedReminderPref> = emptyList(),
    ) = ReminderSnapshot(listOf(me, dad, grandma, uncle), rels, emptyMap(), emptyList(), dates, prefs, offsets, tasks,
        contacts, plans, meds, ReminderPrefs(tombDays = emptySet()), medPrefs)

    /**
     * Midnight of the given day in the system zone, as epoch milliseconds. Contact logs and plans
     * are timestamped this way.
     */
    private fun millis(day: String) = d(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun solarTermsAndFestivals() {
        // The second argument is the sun's ecliptic longitude in degrees. 15 gives the April term,
        // which falls on 4-05 in 2023 and 4-04 in 2024; 270 gives the December solstice.
        assertEquals(d("2023-04-05"), SolarTerms.date(2023, 15.0))
        assertEquals(d("2024-04-04"), SolarTerms.date(2024, 15.0))
        assertEquals(d("2021-12-21"), SolarTerms.date(2021, 270.0)) // 23:59 in China
        assertEquals(d("2023-12-22"), SolarTerms.date(2023, 270.0))
        // The last number chosen for ZHONGYUAN is the lunar day used. 15 gives 8-18 in 2024 and 14
        // gives 8-17, one day earlier.
        assertEquals(d("2024-08-18"), TombCalendar.festivalDate(TombDay.ZHONGYUAN, 2024, 15, lunar))
        assertEquals(d("2024-08-17"), TombCalendar.festivalDate(TombDay.ZHONGYUAN, 2024, 14, lunar))
        assertEquals(d("2024-11-01"), TombCalendar.festivalDate(TombDay.HANYI, 2024, 15, lunar))
        // CHUXI for 2024 falls on 2025-01-28, so the year given is the lunar year, not the solar
        // one.
        assertEquals(d("2025-01-28"), TombCalendar.festivalDate(TombDay.CHUXI, 2024, 15, lunar))
    }

    @Test
    fun tombEventsFollowMournersAndDeathDate() {
        val death = ImportantDate(personId = "gm", type = ImportantDateType.DEATH_ANNIVERSARY, year = 2024, month = 3, day = 1)
        val departed = listOf(Departed("gm", "奶奶", death, listOf(0)))
        val none = TombCalendar.events(d("2024-03-10"), TombDay.entries.toSet(), 15, emptyList(), departed, lunar)
        // No one switched on: no festivals; 头七 (3-07) is past, 三七 falls 20 days after the death.
        assertEquals(setOf(TombDay.DEATH_DAY, TombDay.MOURNING), none.map { it.day }.toSet())
        // The death was on 3-01, and 3-01 plus 20 days is 3-21, which comes after today (3-10).
        assertEquals(d("2024-03-21"), none.single { it.day == TombDay.MOURNING }.date)
        // The next anniversary after 2024-03-10 is the following year's 3-01.
        assertEquals(d("2025-03-01"), none.single { it.day == TombDay.DEATH_DAY }.date)
        val mourner = TombMourner("gm", "奶奶", "奶", "奶奶", true)
        // With a mourner for gm and only QINGMING chosen, the single event is 2024-04-04, reminded
        // 7 days and 1 day ahead.
        val all = TombCalendar.events(d("2024-03-10"), setOf(TombDay.QINGMING), 15, listOf(mourner), departed, lunar)
        assertEquals(listOf(d("2024-04-04")), all.map { it.date })
        assertEquals(listOf(7, 1), all.single().leadDays)
    }

    @Test
    fun familyTies() {
        // Direct relatives of me are the parent, the parent's parent and the spouse. The uncle is
        // excluded even though gm is his parent.
        assertEquals(setOf("dad", "gm", "wife"), FamilyTies.directRelatives("me", rels))
        val s = snap()
        val m = ReminderRows.mourners(s).associateBy { it.personId }
        // Mourning is on by default for gm, a direct relative, and off for the uncle.
        assertTrue(m.getValue("gm").defaultOn && !m.getValue("uncle").defaultOn)
        // Generations count up from me: dad 1, gm 2. The uncle shares dad's generation at 1, and
        // the spouse shares me at 0.
        assertEquals(mapOf("me" to 0, "dad" to 1, "gm" to 2, "uncle" to 1, "wife" to 0), FamilyTies.generations("me", rels))
        val prefs = ReminderPrefs(tombExcluded = setOf("gm"), tombIncluded = setOf("uncle"))
        // Explicit lists override the default: gm is excluded and the uncle is included, so only
        // the uncle stays on.
        assertEquals(listOf("uncle"), m.values.filter { ReminderRows.isOn(it, prefs) }.map { it.personId })
    }

    @Test
    fun dailyMinuteComesNextToday() {
        val now = LocalDateTime.parse("2024-05-01T08:00")
        // 570 minutes is 9×60+30. Since 09:30 is still ahead of 08:00, the alarm falls on the same
        // day.
        assertEquals(LocalDateTime.parse("2024-05-01T09:30"), ReminderTiming.nextAt(570, now))
        // 480 minutes is exactly 08:00, the current time. A minute equal to now counts as passed
        // and moves to the next day.
        assertEquals(LocalDateTime.parse("2024-05-02T08:00"), ReminderTiming.nextAt(480, now))
        // 425 minutes is 7×60+5, formatted with zero padding.
        assertEquals("07:05", ReminderTiming.format(425))
    }

    @Test
    fun birthdayMessagesFollowOffsets() {
        val today = d("2024-09-12")
        // 农历八月十五 2024 is 9-17: five days ahead.
        val bday = ImportantDate(id = "b", personId = "dad", type = ImportantDateType.BIRTHDAY, year = 1960, month = 8, day = 15,
            calendarType = CalendarType.LUNAR)
        val row = ReminderRows.birthdays(snap(listOf(bday)), today, lunar).single()
        assertEquals(d("2024-09-17"), row.nextSolar)
        // The birthday belongs to dad, a parent, so the row is marked elder.
        assertTrue(row.elder)
        // With no ReminderPreference for the date, no message is produced even though the row
        // exists.
        assertTrue(ReminderRows.messages(ReminderCategory.BIRTHDAY, snap(listOf(bday)), today, lunar).isEmpty())
        val pref = ReminderPreference(id = "p", importantDateId = "b")
        val five = snap(listOf(bday), listOf(pref), listOf(ReminderOffset(reminderPreferenceId = "p", daysBefore = 5)))
        // A five-day offset on 9-12 matches the birthday on 9-17. The text gives the day count and
        // the solar date.
        assertEquals("还有 5 天（9月17日）", ReminderRows.messages(ReminderCategory.BIRTHDAY, five, today, lunar).single().text)
        val off = snap(listOf(bday), listOf(pref.copy(enabled = false)), five.offsets)
        // With the preference disabled, even the birthday itself produces no message.
        assertTrue(ReminderRows.messages(ReminderCategory.BIRTHDAY, off, today.plusDays(5), lunar).isEmpty())
    }

    @Test
    fun taskAndHomeMessages() {
        val tasks = listOf(
            FamilyTask(personId = null, title = "交水费", dueEpochDay = d("2024-09-01").toEpochDay()),
            FamilyTask(personId = null, title = "体检", dueEpochDay = d("2024-09-01").toEpochDay(), done = true),
        )
        // Both tasks are due today. The one marked done is left out.
        assertEquals(listOf("交水费"), ReminderRows.messages(ReminderCategory.TASK, snap(tasks = tasks), d("2024-09-01"), lunar).map { it.title })
        val plan = HomePlan(id = "h", memberIds = "dad", intervalDays = 30, createdAt = millis("2024-01-01"))
        val met = ContactLog(personId = "dad", atMillis = millis("2024-08-24"), met = true)
        val older = ContactLog(personId = "dad", atMillis = millis("2024-07-02"), met = true)
        val call = ContactLog(personId = "dad", atMillis = millis("2024-09-20")) // a call is no visit
        val s = snap(contacts = listOf(older, met, call), plans = listOf(plan))
        // The latest log with met set is 8-24. The later call on 9-20 does not count as a visit.
        assertEquals(d("2024-08-24"), ReminderRows.lastVisit(plan, s))
        // 国庆 is 7 days ahead on 9-24, and 31 days have passed: both the nudge and (on 9-23) the interval.
        assertEquals(listOf("home-h"), ReminderRows.messages(ReminderCategory.CONTACT, s, d("2024-09-23"), lunar).map { it.key })
        assertEquals(listOf("home-nudge-h"), ReminderRows.messages(ReminderCategory.CONTACT, s, d("2024-09-24"), lunar).map { it.key })
    }

    @Test
    fun medicineRemindersFollowEachPersonsSwitches() {
        val today = d("2024-09-12")
        val mine = Medication(id = "m", personId = "me", name = "药", times = listOf(480), startEpochDay = today.minusDays(9).toEpochDay(),
            courseEndEpochDay = today.toEpochDay())
        val meds = listOf(mine, mine.copy(id = "d", personId = "dad"))
        // Collects the dose keys for minute 480 first, then the MED message keys, so each expected
        // list has doses before course messages.
        fun keys(vararg saved: MedReminderPref) = snap(meds = meds, medPrefs = saved.toList()).let { s ->
            ReminderRows.doses(s, 480, today).map { it.key } + ReminderRows.messages(ReminderCategory.MED, s, today, lunar).map { it.key }
        }
        // Nothing saved: 按时吃 for 我 only, course ends for everyone.
        assertEquals(listOf("dose-m", "med-m", "med-d"), keys())
        assertEquals(listOf("dose-d", "med-d"), keys(MedReminderPref("me", false, false), MedReminderPref("dad", true, true)))
    }

    @Test
    fun exportReadsEachYearInRange() {
        val bday = ImportantDate(personId = "dad", type = ImportantDateType.BIRTHDAY, year = 1960, month = 3, day = 1)
        val tasks = listOf(FamilyTask(personId = null, title = "旧事", dueEpochDay = d("2024-01-01").toEpochDay()))
        val s = snap(listOf(bday), tasks = tasks)
        // Over a two-year range, the 3-01 birthday appears once for each year, 2024 and 2025. The
        // task due before the range start is dropped because includeOverdue is false.
        val items = ReminderIcs.items(s, d("2024-02-01"), d("2026-02-01"), includeOverdue = false, today = d("2024-02-01"), lunar = lunar)
        assertEquals(listOf(d("2024-03-01"), d("2025-03-01")), items.map { it.date })
        val withOverdue = ReminderIcs.items(s, d("2024-02-01"), d("2024-03-01"), includeOverdue = true, today = d("2024-02-01"), lunar = lunar)
        val ics = ReminderIcs.write(withOverdue, d("2024-02-01").atStartOfDay(ZoneId.of("UTC")))
        // With includeOverdue true, the task due 2024-01-01 is written as an all-day DTSTART. ICS
        // lines end in CRLF, as iCalendar requires.
        assertTrue(ics.contains("DTSTART;VALUE=DATE:20240101\r\nSUMMARY:旧事"))
        assertTrue(ics.startsWith("BEGIN:VCALENDAR\r\n") && ics.endsWith("END:VCALENDAR\r\n"))
    }
}
