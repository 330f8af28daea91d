package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * This device's tap pairing with the spouse's phone; it belongs to the device, not to a backup.
 * [personMap] holds "remoteId=localId" lines; [lastRoleReader] is null until a show has run.
 */
@Entity(tableName = "tap_pairing")
data class TapPairing(
    @PrimaryKey val pairingId: String,
    val peerSelfId: String = "",
    val spouseSelfId: String = "",
    val personMap: String = "",
    val payloadSha: String? = null,
    val lastRoleReader: Boolean? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
