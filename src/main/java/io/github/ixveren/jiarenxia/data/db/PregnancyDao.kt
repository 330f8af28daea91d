package io.github.ixveren.jiarenxia.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import io.github.ixveren.jiarenxia.core.model.BabyCelebration
import io.github.ixveren.jiarenxia.core.model.BabyCelebrationKind
import io.github.ixveren.jiarenxia.core.model.Pregnancy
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

    @Query("DELETE FROM baby_celebrations WHERE personId = :personId AND kind = :kind")
    suspend fun deleteCelebration(personId: String, kind: BabyCelebrationKind)
}
