package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** A home to go back to: who lives there ([memberIds], comma-joined) and every how many days to visit. */
@Entity(tableName = "home_plans")
data class HomePlan(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val memberIds: String,
    val intervalDays: Int,
    val createdAt: Long = System.currentTimeMillis(),
) {
    val members: List<String> get() = memberIds.split(',').filter { it.isNotEmpty() }
}
