/*
 * Holds the welcome screen's restore controller and the one message it reports. The screen shows
 * the message, then calls onMessageShown to clear it so it is not shown again.
 */
package io.github.ixveren.jiarenxia.ui.welcome

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.ui.restore.RestoreController
import io.github.ixveren.jiarenxia.ui.restore.ShareImportHandoff
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class WelcomeViewModel @Inject constructor(
    backup: BackupManager,
    handoff: ShareImportHandoff,
) : ViewModel() {
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    /**
     * The controller runs in viewModelScope, so its work stops when this view model is cleared.
     */
    val restore = RestoreController(viewModelScope, backup, handoff) { _message.value = it }

    fun onMessageShown() { _message.value = null }
}
