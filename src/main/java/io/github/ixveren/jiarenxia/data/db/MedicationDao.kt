/*
 * Reads and writes a person's medications in start-day then creation order, plus that person's
 * medication reminder preference.
 */
package io.github.ixveren.jiarenxia.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.core.model.MedReminderPref
import kotlinx.coroutines.flow.Flow

@Dao
interface MedicationDao {
    @Query("SELECT * FROM medications WHERE personId = :personId ORDER BY startEpochDay, createdAt")
    fun observeFor(personId: String): Flow<List<Medication>>

    @Query("SELECT * FROM medications WHERE id = :id")
    suspend fun medication(id: String): Medication?

    @Upsert
    suspend fun upsert(medication: Medication)

    /**
     * Emits null while the person has no preference row, and re-emits when the table changes.
     */
    @Query("SELECT * FROM med_reminder_prefs WHERE personId = :personId")
    fun observePref(personId: String): Flow<MedReminderPref?>

    @Upsert
    suspend fun upsertPref(pref: MedReminderPref)
}
