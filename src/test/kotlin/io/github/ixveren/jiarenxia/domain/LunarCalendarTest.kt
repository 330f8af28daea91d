package io.github.ixveren.jiarenxia.domain

import io.github.ixveren.jiarenxia.core.model.CalendarType.LUNAR
import io.github.ixveren.jiarenxia.core.model.CalendarType.SOLAR
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.tomb.TombCalendar
import io.github.ixveren.jiarenxia.domain.tomb.TombDay
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** android.icu comes from the platform, hence Robolectric. */
@RunWith(RobolectricTestRunner::class)
class LunarCalendarTest {
    private val lunar = LunarCalendar()

    @Test
    fun convertsLunarDatesAndFindsLeapMonths() {
        assertEquals(LocalDate.of(1960, 10, 5), lunar.toSolar(1960, 8, 15))
        assertEquals(LocalDate.of(2023, 1, 22), lunar.toSolar(2023, 1, 1))
        assertEquals(2, lunar.leapMonthOf(2023))
        assertNull(lunar.leapMonthOf(2024))
        assertEquals(LocalDate.of(2023, 2, 20), lunar.toSolar(2023, 2, 1))
        assertEquals(LocalDate.of(2023, 3, 22), lunar.toSolar(2023, 2, 1, leap = true))
        // A leap month the year lacks falls back to the ordinary month.
        assertEquals(LocalDate.of(2024, 3, 10), lunar.toSolar(2024, 2, 1, leap = true))
    }

    @Test
    fun newYearsAndLeapMonthsAgreeWithTheOfficialCalendar() {
        val newYears = listOf(
            LocalDate.of(2024, 2, 10), LocalDate.of(2025, 1, 29), LocalDate.of(2026, 2, 17),
            LocalDate.of(2027, 2, 6), LocalDate.of(2028, 1, 26), LocalDate.of(2030, 2, 3), LocalDate.of(2033, 1, 31),
        )
        assertEquals(newYears, newYears.map { lunar.toSolar(it.year, 1, 1) })
        // 2027's new moon falls minutes before midnight in Beijing: 除夕 is the day before.
        assertEquals(LocalDate.of(2027, 2, 5), TombCalendar.festivalDate(TombDay.CHUXI, 2026, 15, lunar))
        assertEquals(listOf(6, 6, 5, 11), listOf(1987, 2025, 2028, 2033).map { lunar.leapMonthOf(it) })
        assertEquals(LocalDate.of(2033, 12, 22), lunar.toSolar(2033, 11, 1, leap = true))
        // Years beyond the table still convert on ICU.
        assertEquals(LocalDate.of(1930, 1, 30), lunar.toSolar(1930, 1, 1))
    }

    @Test
    fun nextSolarIsTheComingOccurrence() {
        assertEquals(LocalDate.of(2024, 9, 17), lunar.nextSolar(LUNAR, 8, 15, false, LocalDate.of(2024, 9, 17)))
        assertEquals(LocalDate.of(2025, 10, 6), lunar.nextSolar(LUNAR, 8, 15, false, LocalDate.of(2024, 9, 18)))
        // 腊月 of the lunar year begun in 2024; that 腊月 has no 三十, so its last day stands in.
        assertEquals(LocalDate.of(2025, 1, 22), lunar.nextSolar(LUNAR, 12, 23, false, LocalDate.of(2025, 1, 1)))
        assertEquals(LocalDate.of(2025, 1, 28), lunar.nextSolar(LUNAR, 12, 30, false, LocalDate.of(2025, 1, 1)))
        assertEquals(LocalDate.of(2025, 2, 28), lunar.nextSolar(SOLAR, 2, 29, false, LocalDate.of(2025, 1, 1)))
        assertEquals(LocalDate.of(2026, 1, 3), lunar.nextSolar(SOLAR, 1, 3, false, LocalDate.of(2025, 1, 4)))
    }
}
