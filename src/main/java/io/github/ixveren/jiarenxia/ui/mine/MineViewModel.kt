/*
 * Holds every value the mine pages show in one MutableStateFlow of MineUiState. The init block
 * starts a collector for each stored setting, and each collector copies its value into its own
 * field. The setters only write to SettingsRepository, so a change reaches ui through those
 * collectors. Backup and restore are handed to two controllers, which report text through show
 * into message. The screen calls onMessageShown once it has shown the text. clearAllData sets
 * cleared after the data is gone.
 */
package io.github.ixveren.jiarenxia.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.QuickSnapshotStore
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.data.settings.ThemeMode
import io.github.ixveren.jiarenxia.data.settings.WidgetThemeMode
import io.github.ixveren.jiarenxia.domain.ClearAllDataUseCase
import io.github.ixveren.jiarenxia.domain.ceremony.WeddingWords
import io.github.ixveren.jiarenxia.reminder.ReminderChecker
import io.github.ixveren.jiarenxia.ui.backup.BackupExportController
import io.github.ixveren.jiarenxia.ui.restore.RestoreController
import io.github.ixveren.jiarenxia.ui.restore.ShareImportHandoff
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the mine pages show. */
data class MineUiState(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val themeStyle: JrxStyle = JrxStyle.JIASHU,
    val widgetThemeMode: WidgetThemeMode = WidgetThemeMode.SYSTEM,
    val fontScaleFactor: Float = 1f,
    val elderMode: Boolean = false,
    // 数据管理
    val lastBackupAt: Long? = null,
    /** All data was cleared; the app goes back to the welcome page. */
    val cleared: Boolean = false,
    val message: String? = null,
    /** The wedding words, joined (see WeddingWords.join). */
    val weddingWords: String = WeddingWords.join(WeddingWords.DEFAULT),
)

@HiltViewModel
class MineViewModel @Inject constructor(
    private val settings: SettingsRepository,
    // 数据管理
    backup: BackupManager,
    handoff: ShareImportHandoff,
    private val clearAll: ClearAllDataUseCase,
    private val snapshots: QuickSnapshotStore,
    private val reminders: ReminderChecker,
) : ViewModel() {
    /**
     * Until each setting's flow first emits, its field keeps the default from MineUiState.
     */
    private val _ui = MutableStateFlow(MineUiState())
    val ui: StateFlow<MineUiState> = _ui.asStateFlow()

    /**
     * Seven collectors run in viewModelScope for as long as the ViewModel lives. Each one writes a
     * different field, so the order in which they emit does not matter.
     */
    init {
        follow(settings.themeMode) { copy(themeMode = it) }
        follow(settings.themeStyle) { copy(themeStyle = it) }
        follow(settings.widgetThemeMode) { copy(widgetThemeMode = it) }
        follow(settings.fontScaleFactor) { copy(fontScaleFactor = it) }
        follow(settings.elderMode) { copy(elderMode = it) }
        follow(settings.weddingWords) { copy(weddingWords = it) }
        follow(settings.lastBackupAt) { copy(lastBackupAt = it) }
    }

    /** Keeps one field of [ui] in step with a stored setting. */
    private fun <T> follow(source: Flow<T>, set: MineUiState.(T) -> MineUiState) {
        // update applies the change atomically, so two collectors that emit at the same moment do
        // not wipe out each other's fields.
        source.onEach { v -> _ui.update { it.set(v) } }.launchIn(viewModelScope)
    }

    // Saved settings reach the whole app through MainActivity's theme, which collects them.
    fun setThemeMode(mode: ThemeMode) { viewModelScope.launch { settings.setThemeMode(mode) } }
    /**
     * Like setThemeMode, these do not touch _ui. The screen only changes when the matching follow
     * collector receives the saved value.
     */
    fun setThemeStyle(style: JrxStyle) { viewModelScope.launch { settings.setThemeStyle(style) } }
    fun setWidgetThemeMode(mode: WidgetThemeMode) { viewModelScope.launch { settings.setWidgetThemeMode(mode) } }
    fun setFontScaleFactor(factor: Float) { viewModelScope.launch { settings.setFontScaleFactor(factor) } }
    fun setElderMode(on: Boolean) { viewModelScope.launch { settings.setElderMode(on) } }

    // ---- 数据管理: backup to a file, restore from one, clear all data ----

    val backupExport = BackupExportController(viewModelScope, backup, settings, ::show)
    /**
     * Both controllers get viewModelScope, so their work is cancelled along with the ViewModel.
     * ::show is the only way they report text to the screen.
     */
    val restore = RestoreController(viewModelScope, backup, handoff, ::show)

    /**
     * Only one message is held at a time; a new one replaces one that has not been shown yet.
     */
    private fun show(message: String) = _ui.update { it.copy(message = message) }
    /**
     * Resetting the message to null lets the same text be shown again later.
     */
    fun onMessageShown() = _ui.update { it.copy(message = null) }

    /** Deletes all data, the quick snapshots too. */
    fun clearAllData() {
        // The steps run in order: data, then snapshots, then the flag. If clearAll.run() throws,
        // the later lines are skipped and cleared stays false.
        viewModelScope.launch {
            clearAll.run()
            snapshots.clear()
            _ui.update { it.copy(cleared = true) }
        }
    }

    /** Runs every enabled reminder check at once (debug row). */
    fun debugCheckReminders() { viewModelScope.launch { reminders.checkNow() } }

    // ---- share and connect (共享与连接): the wedding words ----
    fun setWeddingWords(words: Pair<String, String>) {
        // The pair is stored as one joined string, and ui.weddingWords receives that joined form
        // back through its collector.
        viewModelScope.launch { settings.setWeddingWords(WeddingWords.join(words)) }
    }
}
