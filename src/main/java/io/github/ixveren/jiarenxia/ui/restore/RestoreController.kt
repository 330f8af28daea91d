package io.github.ixveren.jiarenxia.ui.restore

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts
import io.github.ixveren.jiarenxia.data.backup.BackupSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class RestoreStep {
    data object Idle : RestoreStep()
    data object AskPassword : RestoreStep()
    data class Working(val label: String) : RestoreStep()
    data class Confirm(val summary: BackupSummary, val overwrites: Boolean) : RestoreStep()
}

enum class RestoreOutcome { RESTORED_WITH_SELF, RESTORED_WITHOUT_SELF }

/** The system file picker, opened in the Download folder. */
class OpenBackupDocument : ActivityResultContracts.OpenDocument() {
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOAD_INITIAL_URI)
}

/** The restore flow shared by Welcome and the data page: file → password → summary → restore. */
class RestoreController(
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
) {
    private val _step = MutableStateFlow<RestoreStep>(RestoreStep.Idle)
    val step: StateFlow<RestoreStep> = _step
    val outcome = MutableStateFlow<RestoreOutcome?>(null)
    val shareDetected = MutableStateFlow(false)
    private var source: Uri? = null

    fun onSource(uri: Uri?) {
        source = uri ?: return
        _step.value = RestoreStep.AskPassword
    }

    fun submitPassword(password: CharArray, context: Context) {
        _step.value = RestoreStep.Idle
        onMessage("暂时无法读取备份文件")
    }

    fun confirm() { _step.value = RestoreStep.Idle }
    fun notMe() { _step.value = RestoreStep.Idle; shareDetected.value = true }
    fun dismiss() { _step.value = RestoreStep.Idle; source = null }
}
