package io.github.ixveren.jiarenxia.domain

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes every person, relation, avatar and setting; quick snapshots and the tap pairing stay. */
class ClearAllDataUseCase @Inject constructor(
    private val backup: BackupManager,
    private val settings: DataStore<Preferences>,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { backup.replaceAll(emptyMap()) }
        settings.edit { it.clear() }
    }
}
