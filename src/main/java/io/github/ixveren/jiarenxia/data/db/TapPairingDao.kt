/*
 * Keeps this device's tap pairing; reads return the most recently updated row.
 */
package io.github.ixveren.jiarenxia.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import io.github.ixveren.jiarenxia.core.model.TapPairing

@Dao
interface TapPairingDao {
    @Query("SELECT * FROM tap_pairing ORDER BY updatedAt DESC LIMIT 1")
    suspend fun current(): TapPairing?

    @Upsert
    suspend fun upsert(pairing: TapPairing)

    /**
     * There is no WHERE clause, so every pairing row gets the reader flag.
     */
    @Query("UPDATE tap_pairing SET lastRoleReader = :reader")
    suspend fun setLastRole(reader: Boolean)

    /** Forgets this device's pairing. */
    @Query("DELETE FROM tap_pairing")
    suspend fun deletePairing()
}
