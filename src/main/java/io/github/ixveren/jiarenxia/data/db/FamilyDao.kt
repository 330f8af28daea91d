/*
 * Room DAO for the six family tables. It offers Flow queries that re-emit when a table changes and
 * suspend one-shot reads that takeSnapshot combines in a transaction. Merges write through a list
 * upsert.
 */
package io.github.ixveren.jiarenxia.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import kotlinx.coroutines.flow.Flow

/** Persons and what hangs on them: phones, relations, important dates and their reminders. */
@Dao
interface FamilyDao {
    /**
     * Persons come in creation order, both here and in the one-shot persons().
     */
    @Query("SELECT * FROM persons ORDER BY createdAt")
    fun observePersons(): Flow<List<Person>>

    @Query("SELECT * FROM relationships")
    fun observeRelationships(): Flow<List<Relationship>>

    @Query("SELECT * FROM important_dates")
    fun observeDates(): Flow<List<ImportantDate>>

    @Query("SELECT * FROM phones")
    fun observePhones(): Flow<List<PhoneNumber>>

    /**
     * Same ordering as observePersons, so merges and snapshots see persons oldest first.
     */
    @Query("SELECT * FROM persons ORDER BY createdAt")
    suspend fun persons(): List<Person>

    @Query("SELECT * FROM phones")
    suspend fun phones(): List<PhoneNumber>

    @Query("SELECT * FROM relationships")
    suspend fun relationships(): List<Relationship>

    @Query("SELECT * FROM important_dates")
    suspend fun dates(): List<ImportantDate>

    @Query("SELECT * FROM reminder_preferences")
    suspend fun reminderPreferences(): List<ReminderPreference>

    @Query("SELECT * FROM reminder_offsets")
    suspend fun reminderOffsets(): List<ReminderOffset>

    /**
     * Returns one isSelf row with no ordering if several are flagged; null when none is.
     */
    @Query("SELECT * FROM persons WHERE isSelf = 1 LIMIT 1")
    suspend fun self(): Person?

    @Query("SELECT * FROM persons WHERE id = :id")
    suspend fun person(id: String): Person?

    @Upsert
    suspend fun upsertPerson(person: Person)

    /**
     * Inserts, or replaces the row with the same primary key.
     */
    @Upsert
    suspend fun upsertRelationship(relationship: Relationship)

    /** Writes merged rows: new ones and updated ones alike. */
    @Upsert
    suspend fun upsertAll(
        persons: List<Person>,
        phones: List<PhoneNumber>,
        relationships: List<Relationship>,
        dates: List<ImportantDate>,
        prefs: List<ReminderPreference>,
        offsets: List<ReminderOffset>,
    )
}
