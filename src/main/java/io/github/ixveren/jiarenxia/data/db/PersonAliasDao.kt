/*
 * Reads every alias row and upserts lists of them; backups carry this table as person_aliases.
 */
package io.github.ixveren.jiarenxia.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import io.github.ixveren.jiarenxia.core.model.PersonAlias

@Dao
interface PersonAliasDao {
    @Query("SELECT * FROM person_aliases")
    suspend fun getAll(): List<PersonAlias>

    @Upsert
    suspend fun upsert(aliases: List<PersonAlias>)
}
