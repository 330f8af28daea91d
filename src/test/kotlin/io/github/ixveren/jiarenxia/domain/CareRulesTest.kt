/*
 * Pins the care calculations to a fixed today of 10 May 2024. These are medication summaries and
 * the next-dose highlight, pregnancy week arithmetic and valid date ranges, and task due counts.
 * med() builds a Medication whose times are minutes after midnight; the defaults 480 and 1230 read
 * back as 08:00 and 20:30. Its start and its optional course end are stored as epoch days.
 */
package io.github.ixveren.jiarenxia.domain

import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.domain.med.MedOnTime
import io.github.ixveren.jiarenxia.domain.med.MedSchedule
import io.github.ixveren.jiarenxia.domain.med.MedSchedule.Status
import io.github.ixveren.jiarenxia.domain.pregnancy.PregnancyMath
import io.github.ixveren.jiarenxia.reminder.TaskSchedule
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CareRulesTest {
    private val today = LocalDate.of(2024, 5, 10)

    private fun med(start: LocalDate, end: LocalDate? = null, times: List<Int> = listOf(480, 1230)) =
        Medication(personId = "p", name = "药", times = times, startEpochDay = start.toEpochDay(),
            courseEndEpochDay = end?.toEpochDay())

    @Test
    fun medicationSummaryFollowsTheCourse() {
        // A course started five days ago with no end is ONGOING, has no detail line and no pending
        // course.
        val running = MedSchedule.summaryOf(med(today.minusDays(5)), today)
        assertEquals("每天 2 次：08:00、20:30", running.mainLine)
        assertNull(running.detailLine)
        assertEquals(Status.ONGOING, running.status)
        assertFalse(running.coursePending)

        assertEquals("不定时", MedSchedule.summaryOf(med(today, times = emptyList()), today).mainLine)

        // A start two days ahead is NOT_STARTED, and the detail line names the start date.
        val ahead = MedSchedule.summaryOf(med(today.plusDays(2)), today)
        assertEquals(Status.NOT_STARTED to "5月12日开始", ahead.status to ahead.detailLine)

        // A course ending three days ahead counts as pending, but one ending four days ahead does
        // not, so coursePending covers at most three remaining days. An end date of today gets its
        // own wording.
        val ending = MedSchedule.summaryOf(med(today.minusDays(5), today.plusDays(3)), today)
        assertEquals("疗程到5月13日，还剩 3 天", ending.detailLine)
        assertTrue(ending.coursePending)
        assertFalse(MedSchedule.summaryOf(med(today, today.plusDays(4)), today).coursePending)
        assertEquals("疗程今天结束", MedSchedule.summaryOf(med(today, today), today).detailLine)

        // A course that ended yesterday is COURSE_ENDED, names its end day and is no longer
        // pending.
        val ended = MedSchedule.summaryOf(med(today.minusDays(9), today.minusDays(1)), today)
        assertEquals(Status.COURSE_ENDED, ended.status)
        assertEquals("疗程已于5月9日结束", ended.detailLine)
        assertFalse(ended.coursePending)
    }

    @Test
    fun nextDoseIsTheFirstNotYetPassed() {
        // Doses are at minutes 480, 720 and 1200. A dose at exactly the current minute is still
        // the next one (720 → 1), one minute later moves on (721 → 2), and after the last dose the
        // result is -1.
        val doses = listOf(480, 720, 1200)
        assertEquals(0, MedOnTime.highlightIndex(doses, 0))
        assertEquals(1, MedOnTime.highlightIndex(doses, 720))
        assertEquals(2, MedOnTime.highlightIndex(doses, 721))
        assertEquals(-1, MedOnTime.highlightIndex(doses, 1201))
    }

    @Test
    fun pregnancyWeeksAndRanges() {
        // 280 − 87 = 193 days to the due date means 87 days, that is 12 weeks 3 days, have passed.
        // On the due date itself the text reads 40 weeks. dueFromLmp adds 280 days, and a due date
        // two days past shows 已过 2 天.
        val due = today.plusDays(280 - 87)
        assertEquals("孕12周3天", PregnancyMath.gestationalText(due, today))
        assertEquals("孕40周", PregnancyMath.gestationalText(today, today))
        assertEquals(today.plusDays(280), PregnancyMath.dueFromLmp(today))
        assertEquals("预产期 2024年5月8日 · 已过 2 天", PregnancyMath.dueLineText(today.minusDays(2), today))

        // A due date is accepted from 6 weeks back to 40 weeks ahead, with both ends included. One
        // day beyond either end is rejected.
        assertTrue(PregnancyMath.isDueInValidRange(today.minusWeeks(6), today))
        assertFalse(PregnancyMath.isDueInValidRange(today.minusWeeks(6).minusDays(1), today))
        assertTrue(PregnancyMath.isDueInValidRange(today.plusWeeks(40), today))
        assertFalse(PregnancyMath.isDueInValidRange(today.plusWeeks(40).plusDays(1), today))

        // An LMP may fall anywhere from today back to 46 weeks ago, both ends included, but never
        // in the future.
        assertTrue(PregnancyMath.isLmpInValidRange(today, today))
        assertFalse(PregnancyMath.isLmpInValidRange(today.plusDays(1), today))
        assertTrue(PregnancyMath.isLmpInValidRange(today.minusWeeks(46), today))
        assertFalse(PregnancyMath.isLmpInValidRange(today.minusWeeks(46).minusDays(1), today))
    }

    @Test
    fun overdueTaskCountsNegative() {
        // A task due three days ago gives -3, so overdue counts are negative.
        val task = FamilyTask(personId = null, title = "产检", dueEpochDay = today.minusDays(3).toEpochDay())
        assertEquals(-3, TaskSchedule.daysUntil(TaskSchedule.dueDate(task), today))
    }
}
