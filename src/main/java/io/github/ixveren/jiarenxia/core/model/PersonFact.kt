package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDate
import java.util.UUID

/** The preset size slots, in display order. */
val FACT_SIZE_LABELS: List<String> = listOf("鞋码", "上衣", "裤子", "戒指")

/** 「关于TA」 categories; the declaration order is the chip order. SIZE and CUSTOM need a label. */
enum class FactCategory(val label: String, val needsLabel: Boolean = false) {
    SIZE("尺码", true),
    FOOD_LIKE("爱吃的"),
    FOOD_AVOID("忌口"),
    HEALTH("过敏与身体情况"),
    HOBBY("爱好"),
    WISH("想要的东西"),
    CUSTOM("自定义", true),
}

/** One fact about a person; a SIZE fact's [label] is its slot. Sorted by [createdAt], aged by [recordedOn]. */
@Entity(tableName = "person_facts", indices = [Index("personId")])
data class PersonFact(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val category: FactCategory,
    val label: String?,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
    val recordedOn: LocalDate = LocalDate.now(),
)

/** A contact with a person (a call that got through, or [met] in person: "回家了", what counts as the last visit). */
@Entity(tableName = "contact_logs", indices = [Index("personId")])
data class ContactLog(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val atMillis: Long,
    val note: String? = null,
    val met: Boolean = false,
)
