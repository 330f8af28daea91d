package io.github.ixveren.jiarenxia.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 测试工具: unlocked by tapping the version on the about page; the data page shows them. */
@HiltViewModel
class QuickSnapshotViewModel @Inject constructor(private val settings: SettingsRepository) : ViewModel() {
    val testToolsEnabled: StateFlow<Boolean> =
        settings.testToolsEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private var versionTaps = 0

    /** The [TAPS_TO_UNLOCK]th tap on the version unlocks the test tools for good. */
    fun onVersionTap() {
        if (++versionTaps == TAPS_TO_UNLOCK) viewModelScope.launch { settings.setTestToolsEnabled(true) }
    }

    companion object {
        const val TAPS_TO_UNLOCK = 7
    }
}
