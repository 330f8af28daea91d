/*
 * Maps the stored reminder prefs into the settings page state and writes each toggle or time
 * change back through SettingsRepository.updateReminders. ui is rebuilt from every ReminderData
 * snapshot. Each setter sends a transform of the current prefs rather than a full value, so the
 * change applies to whatever prefs are stored when it runs. New values reach ui only when the
 * snapshot emits again.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.reminder.ReminderCategory
import io.github.ixveren.jiarenxia.reminder.ReminderData
import io.github.ixveren.jiarenxia.reminder.ReminderPrefs
import io.github.ixveren.jiarenxia.reminder.ReminderRows
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Which category's time the shared time dialog edits. */
enum class ReminderTimeTarget { BIRTHDAY, TASK, CONTACT, TOMB, MED }

/**
 * The defaults follow each category's defaultMinute, but ui starts as null rather than with these
 * values.
 */
data class ReminderSettingsUi(
    val birthdayEnabled: Boolean = true,
    val taskEnabled: Boolean = true,
    val contactEnabled: Boolean = true,
    val tombEnabled: Boolean = true,
    val medEnabled: Boolean = true,
    val medOnTimeEnabled: Boolean = false,
    val birthdayMinute: Int = ReminderCategory.BIRTHDAY.defaultMinute,
    val taskMinute: Int = ReminderCategory.TASK.defaultMinute,
    val contactMinute: Int = ReminderCategory.CONTACT.defaultMinute,
    val tombMinute: Int = ReminderCategory.TOMB.defaultMinute,
    val medMinute: Int = ReminderCategory.MED.defaultMinute,
    val tombSummary: String? = null,
    val homeSummary: String? = null,
)

/** The reminder settings (null until the saved ones are read); the alarms follow them (ReminderScheduler watches the stored settings). */
@HiltViewModel
class ReminderSettingsViewModel @Inject constructor(
    private val settings: SettingsRepository,
    data: ReminderData,
) : ViewModel() {
    val ui: StateFlow<ReminderSettingsUi?> = data.observe().map { s ->
        val p = s.prefs
        // tombSummary counts the mourners whose reminder is on. homeSummary reads 未添加 when there
        // are no home plans and otherwise gives the count, so two plans give 2 个家.
        ReminderSettingsUi(
            birthdayEnabled = p.isOn(ReminderCategory.BIRTHDAY),
            taskEnabled = p.isOn(ReminderCategory.TASK),
            contactEnabled = p.isOn(ReminderCategory.CONTACT),
            tombEnabled = p.isOn(ReminderCategory.TOMB),
            medEnabled = p.isOn(ReminderCategory.MED),
            medOnTimeEnabled = p.medOnTime,
            birthdayMinute = p.minuteOf(ReminderCategory.BIRTHDAY),
            taskMinute = p.minuteOf(ReminderCategory.TASK),
            contactMinute = p.minuteOf(ReminderCategory.CONTACT),
            tombMinute = p.minuteOf(ReminderCategory.TOMB),
            medMinute = p.minuteOf(ReminderCategory.MED),
            tombSummary = tombDaysSummary(p.tombDays, ReminderRows.mourners(s).count { ReminderRows.isOn(it, p) }),
            homeSummary = if (s.homePlans.isEmpty()) "未添加" else "${s.homePlans.size} 个家",
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The write runs in viewModelScope, and nothing is returned to the caller.
     */
    private fun update(change: (ReminderPrefs) -> ReminderPrefs) {
        viewModelScope.launch { settings.updateReminders(change) }
    }

    /**
     * Adding a pair to a map replaces only that category's entry: enabled {BIRTHDAY→true} with
     * (TASK, false) becomes {BIRTHDAY→true, TASK→false}.
     */
    private fun enable(c: ReminderCategory, on: Boolean) = update { it.copy(enabled = it.enabled + (c to on)) }
    /**
     * The stored minute uses the same per-category replacement; m is stored as given, with no
     * range check here.
     */
    private fun minute(c: ReminderCategory, m: Int) = update { it.copy(minutes = it.minutes + (c to m)) }

    fun setBirthdayEnabled(on: Boolean) = enable(ReminderCategory.BIRTHDAY, on)
    fun setTaskEnabled(on: Boolean) = enable(ReminderCategory.TASK, on)
    fun setContactEnabled(on: Boolean) = enable(ReminderCategory.CONTACT, on)
    fun setTombEnabled(on: Boolean) = enable(ReminderCategory.TOMB, on)
    fun setMedEnabled(on: Boolean) = enable(ReminderCategory.MED, on)
    /**
     * medOnTime is its own field in the prefs, separate from the enabled map that setMedEnabled
     * changes.
     */
    fun setMedOnTimeEnabled(on: Boolean) = update { it.copy(medOnTime = on) }
    fun setBirthdayMinute(m: Int) = minute(ReminderCategory.BIRTHDAY, m)
    fun setTaskMinute(m: Int) = minute(ReminderCategory.TASK, m)
    fun setContactMinute(m: Int) = minute(ReminderCategory.CONTACT, m)
    fun setTombMinute(m: Int) = minute(ReminderCategory.TOMB, m)
    fun setMedMinute(m: Int) = minute(ReminderCategory.MED, m)
}
