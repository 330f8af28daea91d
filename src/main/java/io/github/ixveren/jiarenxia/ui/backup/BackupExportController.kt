/*
 * Runs the encrypted backup export as a small state machine that the UI renders from step. start
 * moves Idle to SetPassword. submitPassword keeps a copy of the password and moves to
 * PickExportTarget. onTarget, fed by the CreateBackupDocument picker, shows Working, runs the
 * export on scope and reports through onMessage. Every exit goes through dismiss, which returns to
 * Idle and blanks the stored copy. Calls must come in this order: onTarget before any
 * submitPassword finds no password and simply dismisses.
 */
package io.github.ixveren.jiarenxia.ui.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.ui.restore.DOWNLOAD_INITIAL_URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

sealed class BackupExportStep {
    data object Idle : BackupExportStep()
    data object SetPassword : BackupExportStep()
    data object PickExportTarget : BackupExportStep()
    data class Working(val label: String) : BackupExportStep()
}

/** The system "save as" picker, opened in the Download folder. */
class CreateBackupDocument : ActivityResultContracts.CreateDocument("application/octet-stream") {
    /**
     * Keeps the CreateDocument intent (the input is the suggested file name) and only adds the
     * folder the picker should open in.
     */
    override fun createIntent(context: Context, input: String): Intent =
        super.createIntent(context, input).putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOAD_INITIAL_URI)
}

/** Backup to a file: password → target file → encrypted export. */
class BackupExportController(
    private val scope: CoroutineScope,
    private val backup: BackupManager,
    private val settings: SettingsRepository,
    private val onMessage: (String) -> Unit,
) {
    private val _step = MutableStateFlow<BackupExportStep>(BackupExportStep.Idle)
    val step: StateFlow<BackupExportStep> = _step
    /**
     * Set by submitPassword and cleared by dismiss; onTarget reads it to decide whether an export
     * can run.
     */
    private var password: CharArray? = null

    fun start() { _step.value = BackupExportStep.SetPassword }

    /** The caller wipes [password] on return, so it is copied. */
    fun submitPassword(password: CharArray) {
        this.password = password.copyOf()
        _step.value = BackupExportStep.PickExportTarget
    }

    /** A null [uri] (picker cancelled) ends the flow, so the next start opens the picker again. */
    fun onTarget(uri: Uri?, context: Context) {
        val pw = password
        // A missing password (for example after dismiss already ran) ends the flow the same way a
        // cancelled picker does.
        if (uri == null || pw == null) return dismiss()
        _step.value = BackupExportStep.Working("正在备份…")
        scope.launch {
            runCatching {
                // The stream is opened on the IO dispatcher. A null stream throws inside
                // runCatching, so it ends up as 备份失败 rather than crashing.
                val out = withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)!! }
                backup.export(out, pw)
            }.onSuccess {
                // The last-backup time is written only when export succeeded. it.persons is the
                // count returned by the export.
                settings.setLastBackupAt(System.currentTimeMillis())
                onMessage("已备份 ${it.persons} 位家人")
            }.onFailure { onMessage("备份失败") }
            // Runs after success and failure alike, so the password copy is always blanked and the
            // step returns to Idle.
            dismiss()
        }
    }

    fun dismiss() {
        _step.value = BackupExportStep.Idle
        // Overwrites the characters with spaces before dropping the reference, so the copied
        // password does not stay readable in this array.
        password?.fill(' ')
        password = null
    }
}
