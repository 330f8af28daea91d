package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** A family to-do with a due day; a checkup added from a pregnancy carries its [pregnancyId]. */
@Entity(tableName = "family_tasks", indices = [Index("personId")])
data class FamilyTask(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String?,
    val title: String,
    val dueEpochDay: Long,
    val done: Boolean = false,
    val archived: Boolean = false,
    val pregnancyId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
