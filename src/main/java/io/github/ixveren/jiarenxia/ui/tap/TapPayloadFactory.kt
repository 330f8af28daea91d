/*
 * Builds the data package one phone sends during a tap. It snapshots the database, keeps only the
 * chosen people and the rows tied to them, writes a share-kind backup zip, compresses it and wraps
 * it for the tap protocol.
 */
package io.github.ixveren.jiarenxia.ui.tap

import androidx.room.withTransaction
import io.github.ixveren.jiarenxia.BuildConfig
import io.github.ixveren.jiarenxia.data.backup.BackupJson
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.takeSnapshot
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import javax.inject.Inject

/** 碰一碰发给对方的资料包：本机一家（或 [pack] 的 scope 里的人）的分享包，压缩后用 [TapProtocol.pack] 封好。 */
class TapPayloadFactory @Inject constructor(private val backup: BackupManager) {
    /** [scope] 为 null 时发全家；备注不外发。 */
    suspend fun pack(scope: Set<String>?): ByteArray {
        // The snapshot is read inside one Room transaction, so every table comes from the same
        // state.
        val s = backup.db.withTransaction { takeSnapshot(backup) }
        // An empty set is not null, so an empty scope sends no people at all.
        val ids = scope ?: s.persons.mapTo(HashSet()) { it.id }
        val dates = s.importantDates.filter { it.personId in ids }.map { it.copy(note = null) }
        val dateIds = dates.mapTo(HashSet()) { it.id }
        // Relationships are kept only when both ends are in scope. Reminder preferences are kept
        // only for kept dates, each paired with its own offsets. No media files are included. The
        // sender is the snapshot's self person, even when that person is outside the scope, or
        // null when there is none.
        val zip = BackupJson.writeZip(
            persons = s.persons.filter { it.id in ids }.map { it.copy(note = null) },
            phones = s.phones.filter { it.personId in ids }.map { it.copy(note = null) },
            relationships = s.relationships.filter { it.sourcePersonId in ids && it.targetPersonId in ids },
            importantDates = dates,
            reminderPreferences = s.reminderPreferences.filter { it.importantDateId in dateIds }
                .map { p -> p to s.reminderOffsets.filter { it.reminderPreferenceId == p.id } },
            mediaFiles = emptyMap(),
            exportedAt = System.currentTimeMillis(),
            appVersionName = BuildConfig.VERSION_NAME,
            kind = BackupJson.KIND_SHARE,
            sharedByPersonId = s.persons.firstOrNull { it.isSelf }?.id,
        )
        return TapProtocol.pack(backup.deflatePayload(zip))
    }
}
