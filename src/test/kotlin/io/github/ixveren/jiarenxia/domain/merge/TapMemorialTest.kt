/*
 * Checks the memorial line shown when two phones tap. TapMemorial.display takes each phone's date
 * list, today and the lunar calendar, and text turns the result into the sentence shown.
 */
package io.github.ixveren.jiarenxia.domain.merge

import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.nfc.TapProtocol.DateWire
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapMemorialTest {
    private val lunar = LunarCalendar()
    private val wedding = DateWire(TapProtocol.DATE_WEDDING, 2020, 5, 20, lunar = false, leapMonth = false)

    @Test
    fun anniversaryDayAndDatesTheTwoPhonesDisagreeOn() {
        // Both phones hold 2020-05-20, so on 2025-05-20 it is the 5th anniversary with no hint.
        val today = TapMemorial.display(listOf(wedding), listOf(wedding), LocalDate.of(2025, 5, 20), lunar)
        assertTrue(today.isAnniversary)
        assertFalse(today.dateCheckHint)
        assertEquals("今天是你们的结婚纪念日，5 周年", TapMemorial.text(today))

        // A one-day mismatch sets dateCheckHint, but the countdown still runs to the first list's
        // 20 May: 19 days from 1 May.
        val differ = TapMemorial.display(listOf(wedding), listOf(wedding.copy(day = 21)), LocalDate.of(2025, 5, 1), lunar)
        assertTrue(differ.dateCheckHint)
        assertEquals("离结婚纪念日还有 19 天", TapMemorial.text(differ))
    }

    @Test
    fun lunarDateCountsToItsSolarDayAndWeddingComesBeforeDating() {
        // 农历八月十五 falls on 2025-10-06.
        val lunarWedding = DateWire(TapProtocol.DATE_WEDDING, 2018, 8, 15, lunar = true, leapMonth = false)
        val dating = DateWire(TapProtocol.DATE_DATING, 2016, 10, 2, lunar = false, leapMonth = false)
        // Only the second list holds a wedding, on lunar 8/15, which is 5 days from 1 Oct 2025.
        // The wedding is used rather than the dating date, and years is 2025 − 2018 = 7.
        val d = TapMemorial.display(listOf(dating), listOf(lunarWedding), LocalDate.of(2025, 10, 1), lunar)
        assertEquals("离结婚纪念日还有 5 天", TapMemorial.text(d))
        assertEquals(7, d.years)
    }
}
