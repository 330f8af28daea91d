package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDate
import java.util.UUID

enum class PregnancyStatus { ACTIVE, ENDED, BORN }

/** A pregnancy of [personId]; [endedOn] is set once it is ENDED or BORN. */
@Entity(tableName = "pregnancies", indices = [Index("personId")])
data class Pregnancy(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val dueDate: LocalDate,
    val lmpDate: LocalDate? = null,
    val status: PregnancyStatus = PregnancyStatus.ACTIVE,
    val endedOn: LocalDate? = null,
    val createdAt: Long = System.currentTimeMillis(),
)

enum class BabyCelebrationKind { FULL_MONTH, HUNDRED_DAYS }

/** A 满月 / 百天 date set by hand for the baby [personId]; without one the date follows the birth date. */
@Entity(tableName = "baby_celebrations", primaryKeys = ["personId", "kind"])
data class BabyCelebration(val personId: String, val kind: BabyCelebrationKind, val epochDay: Long)

enum class ChecklistKind { BIRTH_BAG, POSTNATAL }

/**
 * A checklist of [pregnancyId]: its 待产包 on the mother's page ([personId] is hers), or a baby's 出生后要办的事
 * ([personId] is the baby's), made when 已出生 records the baby. Its items are [ChecklistItem]s.
 */
@Entity(tableName = "checklists", indices = [Index("personId"), Index("pregnancyId")])
data class Checklist(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val pregnancyId: String,
    val kind: ChecklistKind,
)

/** One line of a [Checklist], added by the user; ticked when [checked]. */
@Entity(tableName = "checklist_items", indices = [Index("checklistId")])
data class ChecklistItem(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val checklistId: String,
    val text: String,
    val checked: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
