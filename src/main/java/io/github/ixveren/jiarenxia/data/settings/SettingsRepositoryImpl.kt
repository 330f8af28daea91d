/*
 * Implements the app settings on one Preferences DataStore. Each setting has a typed key, each
 * read is a flow of the whole store mapped to that key with a default, and each write is a single
 * edit. Enums are stored by name and read back by name match, so renaming a constant sends that
 * setting back to its default. Reminder prefs are spread over several keys per category and
 * rebuilt into one ReminderPrefs on every read. updateReminders reads, changes and writes them
 * inside one edit, so two concurrent updates cannot lose each other's changes.
 */
package io.github.ixveren.jiarenxia.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import io.github.ixveren.jiarenxia.domain.tomb.TombDay
import io.github.ixveren.jiarenxia.reminder.ReminderCategory
import io.github.ixveren.jiarenxia.reminder.ReminderPrefs
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

@Singleton
class SettingsRepositoryImpl @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) : SettingsRepository {
    /**
     * This is the only key that is not private, and its flow goes through
     * UpdateCheckEnabledCollector rather than read().
     */
    internal val keyUpdateCheckEnabled = booleanPreferencesKey("update_check_enabled")
    /**
     * These strings are the names on disk; renaming one leaves the stored value unreachable, and
     * the setting falls back to its default.
     */
    private val keyIntroSeen = booleanPreferencesKey("intro_seen")
    private val keyThemeMode = stringPreferencesKey("theme_mode")
    private val keyThemeStyle = stringPreferencesKey("theme_style")
    private val keyFontScale = floatPreferencesKey("font_scale_factor")
    private val keyWidgetThemeMode = stringPreferencesKey("widget_theme_mode")
    private val keyElderMode = booleanPreferencesKey("elder_mode")
    private val keyUpdateLastCheckAt = longPreferencesKey("update_last_check_at")
    private val keyUpdateSkippedCode = intPreferencesKey("update_skipped_code")
    private val keyUpdateKnownCode = intPreferencesKey("update_known_code")
    private val keyUpdateKnownName = stringPreferencesKey("update_known_name")
    private val keyUpdateKnownNotes = stringPreferencesKey("update_known_notes")
    private val keyWeddingWords = stringPreferencesKey("wedding_words")
    private val keyLastBackupAt = longPreferencesKey("last_backup_at")
    private val keyNotificationPermissionChecked = booleanPreferencesKey("notification_permission_checked")
    private val keySystemNotificationEnabled = booleanPreferencesKey("system_notification_enabled")
    private val keyExactAlarmNotificationShown = booleanPreferencesKey("exact_alarm_notification_shown")
    private val keyTestToolsEnabled = booleanPreferencesKey("test_tools_enabled")

    /**
     * A missing key yields the default. The flow emits on any change to the store, not only to
     * this key.
     */
    private fun <T> read(key: Preferences.Key<T>, default: T): Flow<T> = dataStore.data.map { it[key] ?: default }
    private suspend fun <T> write(key: Preferences.Key<T>, value: T) { dataStore.edit { it[key] = value } }
    /**
     * A stored name that matches no constant falls back to the default instead of throwing as
     * valueOf would.
     */
    private inline fun <reified E : Enum<E>> readEnum(key: Preferences.Key<String>, default: E): Flow<E> =
        dataStore.data.map { p -> p[key]?.let { n -> enumValues<E>().firstOrNull { it.name == n } } ?: default }

    override val introSeen = read(keyIntroSeen, false)
    override suspend fun setIntroSeen(seen: Boolean) = write(keyIntroSeen, seen)

    override val themeMode = readEnum(keyThemeMode, ThemeMode.SYSTEM)
    override suspend fun setThemeMode(mode: ThemeMode) = write(keyThemeMode, mode.name)
    override val themeStyle = readEnum(keyThemeStyle, JrxStyle.JIASHU)
    override suspend fun setThemeStyle(style: JrxStyle) = write(keyThemeStyle, style.name)
    override val fontScaleFactor = read(keyFontScale, 1f)
    override suspend fun setFontScaleFactor(factor: Float) = write(keyFontScale, factor)
    override val widgetThemeMode = readEnum(keyWidgetThemeMode, WidgetThemeMode.SYSTEM)
    override suspend fun setWidgetThemeMode(mode: WidgetThemeMode) = write(keyWidgetThemeMode, mode.name)
    override val elderMode = read(keyElderMode, false)
    override suspend fun setElderMode(on: Boolean) = write(keyElderMode, on)

    /**
     * Collection is handed to UpdateCheckEnabledCollector, which receives this flow's collector
     * and the repository, so the mapping and default are decided there.
     */
    override val updateCheckEnabled: Flow<Boolean> =
        flow { dataStore.data.collect(UpdateCheckEnabledCollector(this, this@SettingsRepositoryImpl)) }
    override suspend fun setUpdateCheckEnabled(on: Boolean) = write(keyUpdateCheckEnabled, on)
    override val updateLastCheckAt = read(keyUpdateLastCheckAt, 0L)
    override suspend fun setUpdateLastCheckAt(at: Long) = write(keyUpdateLastCheckAt, at)
    override val updateSkippedCode = read(keyUpdateSkippedCode, 0)
    override suspend fun setUpdateSkippedCode(code: Int) = write(keyUpdateSkippedCode, code)
    override suspend fun setUpdateKnownCode(code: Int) = write(keyUpdateKnownCode, code)
    override suspend fun setUpdateKnownName(name: String) = write(keyUpdateKnownName, name)
    override suspend fun setUpdateKnownNotes(notes: String) = write(keyUpdateKnownNotes, notes)

    override val weddingWords = read(keyWeddingWords, "")
    override suspend fun setWeddingWords(joined: String) = write(keyWeddingWords, joined)

    override val notificationPermissionChecked = read(keyNotificationPermissionChecked, false)
    override suspend fun setNotificationPermissionChecked(checked: Boolean) = write(keyNotificationPermissionChecked, checked)
    override val systemNotificationEnabled = read(keySystemNotificationEnabled, false)
    override suspend fun setSystemNotificationEnabled(enabled: Boolean) = write(keySystemNotificationEnabled, enabled)
    override val exactAlarmNotificationShown = read(keyExactAlarmNotificationShown, false)
    override suspend fun setExactAlarmNotificationShown(shown: Boolean) = write(keyExactAlarmNotificationShown, shown)

    /**
     * There is no default, so this is null until setLastBackupAt first writes the key.
     */
    override val lastBackupAt: Flow<Long?> = dataStore.data.map { it[keyLastBackupAt] }
    override suspend fun setLastBackupAt(at: Long) = write(keyLastBackupAt, at)

    override val testToolsEnabled = read(keyTestToolsEnabled, false)
    override suspend fun setTestToolsEnabled(on: Boolean) = write(keyTestToolsEnabled, on)
    /**
     * Per-category keys are built from ReminderCategory.id, so ids must stay stable and distinct;
     * a category with id "abc" is stored under "reminder_on_abc" and "reminder_minute_abc".
     */
    private fun keyReminderOn(c: ReminderCategory) = booleanPreferencesKey("reminder_on_${c.id}")
    private fun keyReminderMinute(c: ReminderCategory) = intPreferencesKey("reminder_minute_${c.id}")
    private val keyMedOnTime = booleanPreferencesKey("reminder_med_on_time")
    private val keyTombDays = stringSetPreferencesKey("tomb_days")
    private val keyZhongyuanDay = intPreferencesKey("tomb_zhongyuan_day")
    private val keyTombIncluded = stringSetPreferencesKey("tomb_included")
    private val keyTombExcluded = stringSetPreferencesKey("tomb_excluded")
    private val keyHolidayNudge = booleanPreferencesKey("home_holiday_nudge")

    /**
     * Each missing key takes its value from a default ReminderPrefs(), so a store saved before a
     * category existed still yields an entry for it. Stored tomb day names that no longer match a
     * TombDay are dropped.
     */
    private fun reminderPrefsOf(p: Preferences): ReminderPrefs {
        val d = ReminderPrefs()
        return ReminderPrefs(
            enabled = ReminderCategory.entries.associateWith { p[keyReminderOn(it)] ?: d.isOn(it) },
            minutes = ReminderCategory.entries.associateWith { p[keyReminderMinute(it)] ?: d.minuteOf(it) },
            medOnTime = p[keyMedOnTime] ?: d.medOnTime,
            tombDays = p[keyTombDays]?.mapNotNull { n -> TombDay.entries.firstOrNull { it.name == n } }?.toSet() ?: d.tombDays,
            zhongyuanDay = p[keyZhongyuanDay] ?: d.zhongyuanDay,
            tombIncluded = p[keyTombIncluded] ?: d.tombIncluded,
            tombExcluded = p[keyTombExcluded] ?: d.tombExcluded,
            holidayNudge = p[keyHolidayNudge] ?: d.holidayNudge,
        )
    }

    /**
     * Every field is written, including those equal to the defaults, so after the first update the
     * stored values no longer follow changes to ReminderPrefs' defaults.
     */
    private fun MutablePreferences.putReminderPrefs(r: ReminderPrefs) {
        ReminderCategory.entries.forEach { this[keyReminderOn(it)] = r.isOn(it); this[keyReminderMinute(it)] = r.minuteOf(it) }
        this[keyMedOnTime] = r.medOnTime
        this[keyTombDays] = r.tombDays.map { it.name }.toSet()
        this[keyZhongyuanDay] = r.zhongyuanDay
        this[keyTombIncluded] = r.tombIncluded
        this[keyTombExcluded] = r.tombExcluded
        this[keyHolidayNudge] = r.holidayNudge
    }

    /**
     * The whole store is mapped on each emission, so changing any unrelated setting re-emits an
     * equal ReminderPrefs.
     */
    override val reminderPrefs: Flow<ReminderPrefs> = dataStore.data.map(::reminderPrefsOf)
    override suspend fun updateReminders(change: (ReminderPrefs) -> ReminderPrefs) {
        // Reading and writing inside one edit means the change sees the latest stored values, and
        // no other edit can run between the read and the write.
        dataStore.edit { it.putReminderPrefs(change(reminderPrefsOf(it))) }
    }

    /**
     * Both values are derived from reminderPrefs, so they change only through updateReminders, and
     * they are stored as separate keys.
     */
    override val medEnabled = reminderPrefs.map { it.isOn(ReminderCategory.MED) }
    override val medOnTimeEnabled = reminderPrefs.map { it.medOnTime }
}
