/*
 * Backs the hidden test tools. A tap counter unlocks them by saving a setting. Quick snapshots can
 * be saved, listed, chosen and then restored. The data can be cleared without touching the
 * snapshots, and the demo family can be loaded. Each result comes out as one-shot state (outcome,
 * message, cleared) that the screen reads and then resets with onOutcomeConsumed or
 * onMessageShown. A restore only runs after askRestore has set a pending snapshot and
 * confirmRestore has been called.
 */
package io.github.ixveren.jiarenxia.ui.mine

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.data.backup.QuickSnapshotStore
import io.github.ixveren.jiarenxia.data.demo.DemoSeed
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.ClearAllDataUseCase
import io.github.ixveren.jiarenxia.ui.restore.RestoreOutcome
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 测试工具: unlocked by tapping the version on the about page; the data page shows them: quick
 * snapshots of all data on this device, clearing the data but not the snapshots, the demo family.
 */
@HiltViewModel
class QuickSnapshotViewModel @Inject constructor(
    private val settings: SettingsRepository,
    private val store: QuickSnapshotStore,
    private val clearAll: ClearAllDataUseCase,
    private val demoSeed: DemoSeed,
) : ViewModel() {
    /**
     * Eagerly starts collecting as soon as the ViewModel is created and keeps going. The value
     * reads false until the stored setting arrives.
     */
    val testToolsEnabled: StateFlow<Boolean> =
        settings.testToolsEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * The count is kept only in memory and starts again at zero with each new ViewModel; only the
     * unlock itself is saved.
     */
    private var versionTaps = 0

    /** The [TAPS_TO_UNLOCK]th tap on the version unlocks the test tools for good. */
    fun onVersionTap() {
        // The check is for exact equality, so only the seventh tap saves the setting. An eighth or
        // later tap does nothing more.
        if (++versionTaps == TAPS_TO_UNLOCK) viewModelScope.launch { settings.setTestToolsEnabled(true) }
    }

    private val _snapshots = MutableStateFlow<List<QuickSnapshotStore.Snapshot>>(emptyList())
    val snapshots: StateFlow<List<QuickSnapshotStore.Snapshot>> = _snapshots
    private val _listOpen = MutableStateFlow(false)
    val listOpen: StateFlow<Boolean> = _listOpen
    private val _pendingRestore = MutableStateFlow<QuickSnapshotStore.Snapshot?>(null)
    val pendingRestore: StateFlow<QuickSnapshotStore.Snapshot?> = _pendingRestore
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _outcome = MutableStateFlow<RestoreOutcome?>(null)
    val outcome: StateFlow<RestoreOutcome?> = _outcome
    /**
     * Set to true once the data has been cleared; nothing in this class sets it back to false.
     */
    val cleared = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    fun save() {
        viewModelScope.launch {
            // On success the message shows how many persons were saved. Any failure gives one
            // fixed text.
            _message.value = store.save().fold({ "已存档（${it.persons} 人）" }, { "存档失败" })
        }
    }

    fun openList() {
        viewModelScope.launch {
            // The list is read again on every open, before the list is shown, so it includes
            // snapshots saved since the last time.
            _snapshots.value = store.list()
            _listOpen.value = true
        }
    }

    fun askRestore(snapshot: QuickSnapshotStore.Snapshot) { _pendingRestore.value = snapshot }

    fun confirmRestore() {
        // With no pending snapshot this returns without doing anything. busy is set before the
        // coroutine starts, so the UI sees it at once.
        val snapshot = _pendingRestore.value ?: return
        _busy.value = true
        viewModelScope.launch {
            // Ok sets outcome according to whether the restored data has a self person. The other
            // two results only set message.
            when (val r = store.restore(snapshot.id)) {
                is QuickSnapshotStore.RestoreResult.Ok -> _outcome.value =
                    if (r.hasSelf) RestoreOutcome.RESTORED_WITH_SELF else RestoreOutcome.RESTORED_WITHOUT_SELF
                QuickSnapshotStore.RestoreResult.NotFromThisDevice -> _message.value = "这份存档不是本机存的，无法读取"
                QuickSnapshotStore.RestoreResult.Failed -> _message.value = "读档失败"
            }
            _busy.value = false
            // The list is closed for every result, and this also clears pendingRestore.
            dismissList()
        }
    }

    /**
     * Closing the list also drops the pending choice, so a later confirmRestore does nothing until
     * askRestore is called again.
     */
    fun dismissList() {
        _listOpen.value = false
        _pendingRestore.value = null
    }

    /**
     * The screen calls this after acting on the outcome, so it is not acted on twice.
     */
    fun onOutcomeConsumed() { _outcome.value = null }
    fun onMessageShown() { _message.value = null }

    fun clearDataKeepSnapshots() {
        viewModelScope.launch {
            // Unlike MineViewModel.clearAllData, this leaves the quick snapshots in place, so they
            // can still be restored afterwards.
            clearAll.run()
            cleared.value = true
        }
    }

    /** Replaces all data with the demo family (the groom's side). */
    fun importDemoFamily(context: Context) {
        viewModelScope.launch {
            // Here busy is set inside the coroutine, while confirmRestore sets it before
            // launching.
            _busy.value = true
            // On success both message and outcome are set, and the outcome is RESTORED_WITH_SELF.
            // A failure only sets the message.
            if (demoSeed.resetDemo("groom")) {
                _message.value = "已导入演示家庭"
                _outcome.value = RestoreOutcome.RESTORED_WITH_SELF
            } else {
                _message.value = "演示家庭导入失败"
            }
            _busy.value = false
        }
    }

    companion object {
        const val TAPS_TO_UNLOCK = 7
    }
}
