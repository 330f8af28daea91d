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
)

@Entity(tableName = "phones", indices = [Index("personId")])
data class PhoneNumber(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val personId: String,
    val number: String,
    val isPrimary: Boolean = false,
    val note: String? = null,
)

/** PARENT: [Relationship.sourcePersonId] is a parent of [Relationship.targetPersonId]. */
enum class RelationshipType { PARENT, SPOUSE, SIBLING }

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
