/*
 * Serves one person's page: Flow queries that re-emit on change, and writes for facts, dates,
 * reminders, phones, call questions and contact logs. Protected primitives are combined in
 * @Transaction methods so multi-step edits commit together. addFact clears a size slot before
 * inserting, setReminder rewrites a date's preference and offsets, and logContact saves a contact
 * and removes answered questions. Converters maps LocalDate to epoch days for columns such as
 * recordedOn.
 */
package io.github.ixveren.jiarenxia.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.TypeConverter
import androidx.room.Upsert
import io.github.ixveren.jiarenxia.core.model.ContactLog
import io.github.ixveren.jiarenxia.core.model.FactCategory
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PersonFact
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

/** What one person's page shows and edits: facts, dates, phones, call questions and contacts. */
@Dao
abstract class PersonDao {
    @Query("SELECT * FROM persons WHERE id = :id")
    abstract fun observePerson(id: String): Flow<Person?>

    @Query("SELECT * FROM person_facts WHERE personId = :personId")
    abstract fun observeFacts(personId: String): Flow<List<PersonFact>>

    /**
     * Protected so callers go through addFact, which applies the size-slot rule.
     */
    @Upsert
    protected abstract suspend fun upsertFact(fact: PersonFact)

    /**
     * Edits in place by id without touching category or personId; the size-slot rule of addFact
     * does not run here.
     */
    @Query("UPDATE person_facts SET label = :label, content = :content, recordedOn = :recordedOn WHERE id = :id")
    abstract suspend fun updateFact(id: String, label: String?, content: String, recordedOn: LocalDate)

    @Query("DELETE FROM person_facts WHERE id = :id")
    abstract suspend fun deleteFact(id: String)

    /**
     * SQL equality never matches a NULL label, which is why addFact only calls this with a
     * non-null label.
     */
    @Query("DELETE FROM person_facts WHERE personId = :personId AND category = :category AND label = :label")
    protected abstract suspend fun deleteSlot(personId: String, category: FactCategory, label: String)

    /** A new size fact takes its slot: an older fact with the same size label is replaced. */
    @Transaction
    open suspend fun addFact(fact: PersonFact) {
        // Only labelled SIZE facts replace: a new SIZE fact labelled shoes deletes the person's
        // older shoes fact, then is inserted; other facts just add up.
        if (fact.category == FactCategory.SIZE && fact.label != null) deleteSlot(fact.personId, fact.category, fact.label)
        upsertFact(fact)
    }

    @Query("SELECT * FROM important_dates WHERE personId = :personId")
    abstract fun observeDates(personId: String): Flow<List<ImportantDate>>

    @Upsert
    abstract suspend fun upsertDate(date: ImportantDate)

    @Query("DELETE FROM important_dates WHERE id = :id")
    abstract suspend fun deleteDate(id: String)

    @Query("SELECT * FROM reminder_preferences")
    abstract fun observeReminderPreferences(): Flow<List<ReminderPreference>>

    @Query("SELECT * FROM reminder_offsets")
    abstract fun observeReminderOffsets(): Flow<List<ReminderOffset>>

    /**
     * LIMIT 1 picks one preference even if several exist for the date.
     */
    @Query("SELECT * FROM reminder_preferences WHERE importantDateId = :dateId LIMIT 1")
    protected abstract suspend fun reminderPreferenceOf(dateId: String): ReminderPreference?

    @Upsert
    protected abstract suspend fun upsertReminderPreference(pref: ReminderPreference)

    @Query("DELETE FROM reminder_offsets WHERE reminderPreferenceId = :preferenceId")
    protected abstract suspend fun deleteOffsets(preferenceId: String)

    @Upsert
    protected abstract suspend fun upsertOffset(offset: ReminderOffset)

    /** Date [dateId]'s reminder switched on or off, [daysBefore] (0: on the day) in place of its offsets. */
    @Transaction
    open suspend fun setReminder(dateId: String, enabled: Boolean, daysBefore: Int) {
        // Reusing an existing preference keeps its id, so its old offsets are found; otherwise a
        // new preference is built for the date.
        val pref = (reminderPreferenceOf(dateId) ?: ReminderPreference(importantDateId = dateId)).copy(enabled = enabled)
        upsertReminderPreference(pref)
        // Old offsets go first, so the date ends with exactly one offset: setting 3 over earlier 1
        // and 7 leaves only 3.
        deleteOffsets(pref.id)
        upsertOffset(ReminderOffset(reminderPreferenceId = pref.id, daysBefore = daysBefore))
    }

    @Query("SELECT * FROM phones WHERE personId = :personId")
    abstract fun observePhones(personId: String): Flow<List<PhoneNumber>>

    @Upsert
    abstract suspend fun upsertPhone(phone: PhoneNumber)

    /** Phone [id] becomes the person's one main number. */
    @Query("UPDATE phones SET isPrimary = (id = :id) WHERE personId = :personId")
    abstract suspend fun setPrimaryPhone(personId: String, id: String)

    /**
     * Removes only the phone row; no other phone becomes primary.
     */
    @Query("DELETE FROM phones WHERE id = :id")
    abstract suspend fun deletePhone(id: String)

    @Query("SELECT * FROM call_questions WHERE personId = :personId ORDER BY createdAt")
    abstract fun observeQuestions(personId: String): Flow<List<CallQuestionEntity>>

    @Query("SELECT * FROM call_questions WHERE personId = :personId ORDER BY createdAt")
    abstract suspend fun questionsFor(personId: String): List<CallQuestionEntity>

    @Upsert
    abstract suspend fun upsertQuestion(question: CallQuestionEntity)

    /** A null [text] or [keep] leaves that column as it is. */
    @Query("UPDATE call_questions SET text = COALESCE(:text, text), keep = COALESCE(:keep, keep) WHERE id = :id")
    abstract suspend fun updateQuestion(id: String, text: String?, keep: Boolean?)

    /**
     * Deletes by id regardless of keep, so callers choose which questions to pass.
     */
    @Query("DELETE FROM call_questions WHERE id IN (:ids)")
    abstract suspend fun deleteQuestions(ids: Collection<String>)

    /**
     * Despite the name this upserts, so a log with an existing id replaces that row.
     */
    @Upsert
    protected abstract suspend fun insertContact(log: ContactLog)

    /** Logs a contact and drops the one-time questions that were asked in it. */
    @Transaction
    open suspend fun logContact(log: ContactLog, answeredQuestionIds: Collection<String>) {
        // Contact first, then the deletes; both run in one transaction, so neither stays if the
        // other fails.
        insertContact(log)
        deleteQuestions(answeredQuestionIds)
    }
}

/** Room column types the entities need beyond the built-in ones. */
class Converters {
    /**
     * A date is stored as days since the epoch, and null stays null in both directions.
     */
    @TypeConverter fun fromDate(date: LocalDate?): Long? = date?.toEpochDay()
    @TypeConverter fun toDate(epochDay: Long?): LocalDate? = epochDay?.let(LocalDate::ofEpochDay)
}
