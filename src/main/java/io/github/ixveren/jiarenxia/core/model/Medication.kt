package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import java.util.UUID

/**
 * A medicine a person takes. [times] are the dose times in minutes of the day, sorted;
 * [courseEndEpochDay] is the last day of the course (null = no fixed end); the medicine counts as
 * stopped exactly when [stoppedEpochDay] is set.
 */
@Entity(tableName = "medications", indices = [Index("personId")])
@TypeConverters(CareConverters::class)
data class Medication(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val name: String,
    val purpose: String? = null,
    val note: String? = null,
    val times: List<Int> = emptyList(),
    val startEpochDay: Long,
    val courseEndEpochDay: Long? = null,
    val stoppedEpochDay: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
)

/** A person's two medication reminder switches (按时吃提醒, 疗程到期与续药提醒). */
@Entity(tableName = "med_reminder_prefs")
data class MedReminderPref(@PrimaryKey val personId: String, val onTime: Boolean, val courseRefill: Boolean) {
    companion object {
        /** Before a person's switches are saved: 按时吃 for "我" only, 疗程到期 for everyone. */
        fun default(personId: String, isSelf: Boolean) = MedReminderPref(personId, onTime = isSelf, courseRefill = true)
    }
}

/** The column form of [Medication.times]; dates use the database's own converters. */
class CareConverters {
    @TypeConverter fun fromTimes(times: List<Int>): String = times.joinToString(",")
    @TypeConverter fun toTimes(s: String): List<Int> = s.split(',').filter { it.isNotBlank() }.map { it.toInt() }
}
