/*
 * Room queries that feed the reminder code: open family tasks, contact logs, active medications
 * and medication reminder prefs. It also gives read and write access to home plans. Besides
 * marking a task done, the only writes are the home-plan upsert and delete.
 */
package io.github.ixveren.jiarenxia.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import io.github.ixveren.jiarenxia.core.model.ContactLog
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.HomePlan
import io.github.ixveren.jiarenxia.core.model.MedReminderPref
import io.github.ixveren.jiarenxia.core.model.Medication

/** What the reminders read across the family's tables, and the home plans they keep. */
@Dao
interface ReminderDao {
    /**
     * Archived tasks are left out, and tasks due on the same day are ordered by creation time.
     */
    @Query("SELECT * FROM family_tasks WHERE archived = 0 ORDER BY dueEpochDay, createdAt")
    suspend fun tasks(): List<FamilyTask>

    @Query("UPDATE family_tasks SET done = 1 WHERE id = :id")
    suspend fun markTaskDone(id: String)

    /**
     * Newest contact first.
     */
    @Query("SELECT * FROM contact_logs ORDER BY atMillis DESC")
    suspend fun contactLogs(): List<ContactLog>

    /**
     * A medication counts as active only while it has no stop day.
     */
    @Query("SELECT * FROM medications WHERE stoppedEpochDay IS NULL")
    suspend fun activeMedications(): List<Medication>

    @Query("SELECT * FROM med_reminder_prefs")
    suspend fun medReminderPrefs(): List<MedReminderPref>

    @Query("SELECT * FROM home_plans ORDER BY createdAt")
    suspend fun homePlans(): List<HomePlan>

    @Upsert
    suspend fun upsertHomePlan(plan: HomePlan)

    @Query("DELETE FROM home_plans WHERE id = :id")
    suspend fun deleteHomePlan(id: String)
}
