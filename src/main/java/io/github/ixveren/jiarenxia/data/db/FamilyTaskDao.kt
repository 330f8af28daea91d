/*
 * Reads and writes family tasks: a per-person Flow ordered by due day and then creation time, an
 * upsert, and removal of every task tied to one pregnancy.
 */
package io.github.ixveren.jiarenxia.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import kotlinx.coroutines.flow.Flow

@Dao
interface FamilyTaskDao {
    @Query("SELECT * FROM family_tasks WHERE personId = :personId ORDER BY dueEpochDay, createdAt")
    fun observeFor(personId: String): Flow<List<FamilyTask>>

    @Upsert
    suspend fun upsert(task: FamilyTask)

    @Query("DELETE FROM family_tasks WHERE pregnancyId = :pregnancyId")
    suspend fun deleteForPregnancy(pregnancyId: String)
}
