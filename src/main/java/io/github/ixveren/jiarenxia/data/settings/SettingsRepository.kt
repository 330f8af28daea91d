package io.github.ixveren.jiarenxia.data.settings

import io.github.ixveren.jiarenxia.reminder.ReminderPrefs
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import kotlinx.coroutines.flow.Flow

enum class ThemeMode { LIGHT, DARK, SYSTEM }

enum class WidgetThemeMode { LIGHT, DARK, SYSTEM }

/** The app's settings, stored on the device. */
interface SettingsRepository {
    val introSeen: Flow<Boolean>
    suspend fun setIntroSeen(seen: Boolean)

    val themeMode: Flow<ThemeMode>
    suspend fun setThemeMode(mode: ThemeMode)
    val themeStyle: Flow<JrxStyle>
    suspend fun setThemeStyle(style: JrxStyle)
    val fontScaleFactor: Flow<Float>
    suspend fun setFontScaleFactor(factor: Float)
    val widgetThemeMode: Flow<WidgetThemeMode>
    suspend fun setWidgetThemeMode(mode: WidgetThemeMode)
    val elderMode: Flow<Boolean>
    suspend fun setElderMode(on: Boolean)

    val updateCheckEnabled: Flow<Boolean>
    suspend fun setUpdateCheckEnabled(on: Boolean)
    val updateLastCheckAt: Flow<Long>
    suspend fun setUpdateLastCheckAt(at: Long)
    val updateSkippedCode: Flow<Int>
    suspend fun setUpdateSkippedCode(code: Int)
    suspend fun setUpdateKnownCode(code: Int)
    suspend fun setUpdateKnownName(name: String)
    suspend fun setUpdateKnownNotes(notes: String)

    /** The couple's wedding words, joined (see WeddingWords.join). */
    val weddingWords: Flow<String>
    suspend fun setWeddingWords(joined: String)

    val notificationPermissionChecked: Flow<Boolean>
    suspend fun setNotificationPermissionChecked(checked: Boolean)
    val systemNotificationEnabled: Flow<Boolean>
    suspend fun setSystemNotificationEnabled(enabled: Boolean)
    val exactAlarmNotificationShown: Flow<Boolean>
    suspend fun setExactAlarmNotificationShown(shown: Boolean)

    /** When the last backup file was written; null before the first. */
    val lastBackupAt: Flow<Long?>
    suspend fun setLastBackupAt(at: Long)

    /** The test tools of the data page, unlocked from the about page. */
    val testToolsEnabled: Flow<Boolean>
    suspend fun setTestToolsEnabled(on: Boolean)

    /** 「提醒」's 用药提醒 and its 按时吃提醒; a person's own 按时吃提醒 works only while both are on. */
    val medEnabled: Flow<Boolean>
    val medOnTimeEnabled: Flow<Boolean>

    /** Reminder switches, times, tomb days and the home-visit nudge; [updateReminders] changes them in one write. */
    val reminderPrefs: Flow<ReminderPrefs>
    suspend fun updateReminders(change: (ReminderPrefs) -> ReminderPrefs)
}
