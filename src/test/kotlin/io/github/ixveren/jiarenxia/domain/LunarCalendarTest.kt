package io.github.ixveren.jiarenxia.domain

import io.github.ixveren.jiarenxia.core.model.CalendarType.LUNAR
import io.github.ixveren.jiarenxia.core.model.CalendarType.SOLAR
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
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
