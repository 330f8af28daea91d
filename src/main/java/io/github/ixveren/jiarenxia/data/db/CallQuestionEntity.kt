package io.github.ixveren.jiarenxia.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** Something to ask a person on the next call; [keep] = 每次都问, else it is asked once. */
@Entity(tableName = "call_questions", indices = [Index("personId")])
data class CallQuestionEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val text: String,
    val keep: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
