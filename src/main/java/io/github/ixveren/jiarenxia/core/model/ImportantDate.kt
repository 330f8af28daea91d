/*
 * Room entities for dates worth remembering, plus the value types used when a date is entered. An
 * ImportantDate belongs to a person through personId. A ReminderPreference points at a date
 * through importantDateId, and ReminderOffset rows point at a preference, giving a chain from date
 * to switch to lead times. PartialDate and BirthdayValue carry an entered date whose year may be
 * missing, on the solar or lunar calendar.
 */
package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

enum class CalendarType { SOLAR, LUNAR }

/** A date whose year may be unknown. */
data class PartialDate(val year: Int?, val month: Int, val day: Int)

/** A birthday as entered: solar or lunar, with the leap-month flag of a lunar date. */
data class BirthdayValue(val date: PartialDate, val calendar: CalendarType, val leapMonth: Boolean)

/**
 * isCoupleShared is true only for the wedding, license and dating anniversaries.
 */
enum class ImportantDateType(val label: String, val isCoupleShared: Boolean = false) {
    BIRTHDAY("生日"),
    DEATH_ANNIVERSARY("忌日"),
    WEDDING_ANNIVERSARY("结婚纪念日", true),
    LICENSE_ANNIVERSARY("领证纪念日", true),
    DATING_ANNIVERSARY("恋爱纪念日", true),
    CUSTOM("纪念日");

    fun isBirthday(): Boolean = this == BIRTHDAY
}

/**
 * A null year means the year is unknown; isLeapMonth is the leap-month flag of a lunar date.
 */
@Entity(tableName = "important_dates", indices = [Index("personId")])
data class ImportantDate(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val type: ImportantDateType,
    val year: Int?,
    val month: Int,
    val day: Int,
    val calendarType: CalendarType = CalendarType.SOLAR,
    val isLeapMonth: Boolean = false,
    val note: String? = null,
)

/**
 * Turns reminders for one ImportantDate on or off; its lead times are the ReminderOffset rows that
 * name this id.
 */
@Entity(tableName = "reminder_preferences", indices = [Index("importantDateId")])
data class ReminderPreference(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val importantDateId: String,
    val enabled: Boolean = true,
)

/**
 * Each row is one lead time for its preference, so several rows give several reminders for the
 * same date.
 */
@Entity(tableName = "reminder_offsets", indices = [Index("reminderPreferenceId")])
data class ReminderOffset(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val reminderPreferenceId: String,
    val daysBefore: Int,
)
