/*
 * Stores pregnancies and what surrounds a baby: per-person Flow queries, upserts and deletes for
 * pregnancies, celebrations, checklists and their items. A checklist hangs either on a person or
 * on a pregnancy, and observeChecklists gathers both for one page. observeChecklistProgress
 * derives per-list totals in SQL.
 */
package io.github.ixveren.jiarenxia.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import io.github.ixveren.jiarenxia.core.model.BabyCelebration
import io.github.ixveren.jiarenxia.core.model.BabyCelebrationKind
import io.github.ixveren.jiarenxia.core.model.Checklist
import io.github.ixveren.jiarenxia.core.model.ChecklistItem
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.data.ChecklistProgress
import kotlinx.coroutines.flow.Flow

@Dao
interface PregnancyDao {
    /** Newest first. */
    @Query("SELECT * FROM pregnancies WHERE personId = :personId ORDER BY dueDate DESC")
    fun observeFor(personId: String): Flow<List<Pregnancy>>

    @Upsert
    suspend fun upsert(pregnancy: Pregnancy)

    @Delete
    suspend fun delete(pregnancy: Pregnancy)

    @Query("SELECT * FROM baby_celebrations WHERE personId = :personId")
    fun observeCelebrations(personId: String): Flow<List<BabyCelebration>>

    @Upsert
    suspend fun upsertCelebration(celebration: BabyCelebration)

    /**
     * Removes every celebration of that kind for the person, not one row.
     */
    @Query("DELETE FROM baby_celebrations WHERE personId = :personId AND kind = :kind")
    suspend fun deleteCelebration(personId: String, kind: BabyCelebrationKind)

    /** The checklists on [personId]'s page: their own, and those of their pregnancies. */
    @Query("SELECT * FROM checklists WHERE personId = :personId OR pregnancyId IN (SELECT id FROM pregnancies WHERE personId = :personId)")
    fun observeChecklists(personId: String): Flow<List<Checklist>>

    @Query("SELECT * FROM checklists WHERE id = :id")
    fun observeChecklist(id: String): Flow<Checklist?>

    /**
     * LEFT JOIN keeps empty lists: a list with no items gives totalCount 0 and checkedCount 0
     * through COALESCE, and one with 3 items, 2 of them checked, gives 3 and 2.
     */
    @Query(
        "SELECT c.id AS id, COUNT(i.id) AS totalCount, COALESCE(SUM(i.checked), 0) AS checkedCount " +
            "FROM checklists c LEFT JOIN checklist_items i ON i.checklistId = c.id GROUP BY c.id",
    )
    fun observeChecklistProgress(): Flow<List<ChecklistProgress>>

    @Upsert
    suspend fun upsertChecklist(checklist: Checklist)

    /**
     * Items come in creation order.
     */
    @Query("SELECT * FROM checklist_items WHERE checklistId = :checklistId ORDER BY createdAt")
    fun observeItems(checklistId: String): Flow<List<ChecklistItem>>

    @Upsert
    suspend fun upsertItem(item: ChecklistItem)

    @Delete
    suspend fun deleteItem(item: ChecklistItem)
}
