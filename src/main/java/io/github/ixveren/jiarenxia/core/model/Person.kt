package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

enum class Gender { MALE, FEMALE }

enum class LivingStatus { LIVING, DECEASED }

/** A family member; exactly one person is "我" ([isSelf]). [avatarPath] is relative to filesDir. */
@Entity(tableName = "persons")
data class Person(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val gender: Gender,
    val isSelf: Boolean = false,
    val livingStatus: LivingStatus = LivingStatus.LIVING,
    val avatarPath: String? = null,
    val note: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** A title recorded by hand ("只记称呼"); it takes no part in working out kinship. */
    val customTitle: String? = null,
)

@Entity(tableName = "phones", indices = [Index("personId")])
data class PhoneNumber(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val number: String,
    val isPrimary: Boolean = false,
    val note: String? = null,
)

/**
 * PARENT: [Relationship.sourcePersonId] is a parent of [Relationship.targetPersonId].
 * SIBLING: the source is the elder of the two.
 */
enum class RelationshipType { PARENT, SPOUSE, SIBLING }

/** What one person is to another; [step] is the letter the kinship engine writes for it. */
enum class RelationRole(val step: Char, val gender: Gender) {
    FATHER('F', Gender.MALE), MOTHER('M', Gender.FEMALE),
    HUSBAND('H', Gender.MALE), WIFE('W', Gender.FEMALE),
    SON('S', Gender.MALE), DAUGHTER('D', Gender.FEMALE),
    ELDER_BROTHER('B', Gender.MALE), YOUNGER_BROTHER('b', Gender.MALE),
    ELDER_SISTER('Z', Gender.FEMALE), YOUNGER_SISTER('z', Gender.FEMALE),
}

@Entity(tableName = "relationships", indices = [Index("sourcePersonId"), Index("targetPersonId")])
data class Relationship(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val sourcePersonId: String,
    val targetPersonId: String,
    val type: RelationshipType,
)

/** Persons, relations and dates of the whole family, as read in one go. */
data class FamilyGraph(
    val persons: List<Person>,
    val relationships: List<Relationship>,
    val dates: List<ImportantDate> = emptyList(),
)
