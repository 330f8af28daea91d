/*
 * Shows the tomb-sweeping reminder settings and saves the user's changes. `ui` rebuilds a
 * TombSettingsUi from each ReminderData snapshot. Each setter launches in viewModelScope and
 * rewrites the reminder prefs through `settings.updateReminders`; the saved values then come back
 * through `observe` into `ui`.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.tomb.TombDay
import io.github.ixveren.jiarenxia.domain.tomb.TombMourner
import io.github.ixveren.jiarenxia.reminder.ReminderData
import io.github.ixveren.jiarenxia.reminder.ReminderRows
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

data class TombSettingsUi(
    val days: Set<TombDay> = emptySet(),
    val zhongyuanDay: Int = 15,
    val mourners: List<TombMourner> = emptyList(),
    val excluded: Set<String> = emptySet(),
    val included: Set<String> = emptySet(),
)

@HiltViewModel
class TombSettingsViewModel @Inject constructor(
    private val settings: SettingsRepository,
    data: ReminderData,
) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the upstream running for 5 seconds after the last collector
     * leaves. Until the first snapshot arrives, collectors see the default TombSettingsUi:
     * zhongyuanDay 15 and every collection empty.
     */
    val ui: StateFlow<TombSettingsUi> = data.observe().map { s ->
        TombSettingsUi(s.prefs.tombDays, s.prefs.zhongyuanDay, ReminderRows.mourners(s), s.prefs.tombExcluded, s.prefs.tombIncluded)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TombSettingsUi())

    fun setDayEnabled(day: TombDay, enabled: Boolean) {
        // Adding a day that is already set, or removing one that is absent, leaves the set
        // unchanged, so repeated calls with the same value are harmless.
        viewModelScope.launch { settings.updateReminders { it.copy(tombDays = if (enabled) it.tombDays + day else it.tombDays - day) } }
    }

    fun setZhongyuanDay(day: Int) {
        viewModelScope.launch { settings.updateReminders { it.copy(zhongyuanDay = day) } }
    }

    /** A person switched off leaves only the festival reminders; one switched on is listed whatever the default. */
    fun setPersonTomb(enabled: Boolean, personId: String) {
        viewModelScope.launch {
            settings.updateReminders {
                // Each branch adds the id to one set and removes it from the other, so after this
                // call the person is in tombIncluded or tombExcluded but never both.
                if (enabled) it.copy(tombIncluded = it.tombIncluded + personId, tombExcluded = it.tombExcluded - personId)
                else it.copy(tombIncluded = it.tombIncluded - personId, tombExcluded = it.tombExcluded + personId)
            }
        }
    }
}
