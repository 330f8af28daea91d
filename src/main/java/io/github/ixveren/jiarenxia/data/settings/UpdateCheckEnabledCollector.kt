/*
 * Maps each emitted Preferences snapshot to a Boolean for the wrapped collector, reading the
 * update-check flag through the repository's key.
 */
package io.github.ixveren.jiarenxia.data.settings

import androidx.datastore.preferences.core.Preferences
import io.github.ixveren.jiarenxia.data.update.UpdateChecker
import kotlinx.coroutines.flow.FlowCollector

class UpdateCheckEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: SettingsRepositoryImpl,
) : FlowCollector<Preferences> {

    /**
     * Emits exactly one Boolean per snapshot, so downstream gets a value even before the key has
     * ever been written.
     */
    override suspend fun emit(value: Preferences) {
        // When unset, update checks are enabled on every channel except "release".
        downstream.emit(
            value[repository.keyUpdateCheckEnabled]
                ?: (UpdateChecker.localChannel != "release")
        )
    }
}
