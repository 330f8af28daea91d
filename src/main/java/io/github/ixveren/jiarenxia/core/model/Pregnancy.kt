package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import java.time.LocalDate
import java.util.UUID

enum class PregnancyStatus { ACTIVE, ENDED, BORN }

/** A pregnancy of [personId]; [endedOn] is set once it is ENDED or BORN. */
@Entity(tableName = "pregnancies", indices = [Index("personId")])
@TypeConverters(CareConverters::class)
data class Pregnancy(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val dueDate: LocalDate,
    val lmpDate: LocalDate? = null,
    val status: PregnancyStatus = PregnancyStatus.ACTIVE,
    val endedOn: LocalDate? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
