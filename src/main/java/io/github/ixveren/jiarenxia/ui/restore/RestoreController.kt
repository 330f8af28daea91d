/*
 * Runs the restore flow as a state machine on `step`: onSource moves Idle to AskPassword,
 * submitPassword moves to Working and then Confirm, and confirm moves to Working and then back to
 * Idle. dismiss returns to Idle from any step. Between calls it holds the picked uri, its own copy
 * of the password and the inspected plan; dismiss clears all three and overwrites the password
 * with spaces. If inspection finds a share package, notMe moves the uri and password into the
 * singleton ShareImportHandoff and raises shareDetected instead of going on. Results reach the
 * host through outcome, shareDetected and onMessage.
 */
package io.github.ixveren.jiarenxia.ui.restore

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts
import io.github.ixveren.jiarenxia.data.backup.BackupCrypto
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.BackupSummary
import io.github.ixveren.jiarenxia.data.backup.RestorePlan
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Working carries the label to show. Confirm carries `overwrites`, which is true when the local
 * database already holds persons.
 */
sealed class RestoreStep {
    data object Idle : RestoreStep()
    data object AskPassword : RestoreStep()
    data class Working(val label: String) : RestoreStep()
    data class Confirm(val summary: BackupSummary, val overwrites: Boolean) : RestoreStep()
}

enum class RestoreOutcome { RESTORED_WITH_SELF, RESTORED_WITHOUT_SELF }

/** The system file picker, opened in the Download folder. */
class OpenBackupDocument : ActivityResultContracts.OpenDocument() {
    /**
     * EXTRA_INITIAL_URI only tells the picker which folder to open first; the user can still
     * browse elsewhere.
     */
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOAD_INITIAL_URI)
}

/** The picked share package and its password, handed from a restore flow to the share import. */
@Singleton
class ShareImportHandoff @Inject constructor() {
    /**
     * notMe sets these fields, and ShareImportViewModel's init reads them and nulls them at once.
     * The same password array passes through, so the view model that reads it is the one that
     * wipes it.
     */
    var source: Uri? = null
    var password: CharArray? = null
}

/** The restore flow shared by Welcome and the data page: file → password → summary → restore. */
class RestoreController(
    private val scope: CoroutineScope,
    private val backup: BackupManager,
    private val handoff: ShareImportHandoff,
    private val onMessage: (String) -> Unit,
) {
    private val _step = MutableStateFlow<RestoreStep>(RestoreStep.Idle)
    val step: StateFlow<RestoreStep> = _step
    val outcome = MutableStateFlow<RestoreOutcome?>(null)
    val shareDetected = MutableStateFlow(false)
    private var source: Uri? = null
    private var password: CharArray? = null
    private var plan: RestorePlan? = null

    fun onSource(uri: Uri?) {
        // A null uri, as when the picker is cancelled, returns early and leaves the step
        // unchanged.
        source = uri ?: return
        _step.value = RestoreStep.AskPassword
    }

    /** The caller wipes [password] on return, so it is copied. */
    fun submitPassword(password: CharArray, context: Context) {
        // Without a picked source there is nothing to read, so the call is ignored.
        val uri = source ?: return
        val pw = password.copyOf()
        _step.value = RestoreStep.Working("正在读取备份…")
        scope.launch {
            val result = runCatching {
                // A null stream makes `!!` throw inside runCatching, so an unopenable file lands
                // in the final else branch like any other read error.
                context.contentResolver.openInputStream(uri)!!.use { backup.inspect(it, pw).getOrThrow() }
            }
            val read = result.getOrNull()
            when {
                // For a share package the password is kept but plan stays null, so confirm cannot
                // restore it; notMe passes the password on instead.
                read?.isShare == true -> { this@RestoreController.password = pw; notMe() }
                read != null -> {
                    plan = read
                    this@RestoreController.password = pw
                    // The person count is read on the IO dispatcher. If any person exists, the
                    // confirm step warns that the local data will be overwritten.
                    val overwrites = withContext(Dispatchers.IO) { backup.db.familyDao().persons().isNotEmpty() }
                    _step.value = RestoreStep.Confirm(read.summary, overwrites)
                }
                // A BackupFailure is treated as a wrong password. The step goes back to
                // AskPassword while source is kept, so the user can retry on the same file.
                result.exceptionOrNull() is BackupCrypto.BackupFailure -> {
                    onMessage("密码不对，请重新输入")
                    _step.value = RestoreStep.AskPassword
                }
                else -> {
                    onMessage("无法读取这个文件")
                    dismiss()
                }
            }
        }
    }

    fun confirm() {
        val p = plan ?: return
        _step.value = RestoreStep.Working("正在恢复…")
        scope.launch {
            // Any exception from restore counts as failure. In both cases dismiss then clears the
            // plan and wipes the password.
            val done = runCatching { backup.restore(p) }.isSuccess
            if (done) {
                // The outcome depends on whether the backup summary names a self person.
                outcome.value = if (p.summary.selfName != null) RestoreOutcome.RESTORED_WITH_SELF
                else RestoreOutcome.RESTORED_WITHOUT_SELF
            } else {
                onMessage("恢复失败")
            }
            dismiss()
        }
    }

    /** Hands the file and its password to the share import. */
    fun notMe() {
        handoff.source = source
        handoff.password = password
        // The field is nulled before dismiss. Otherwise dismiss would fill with spaces the array
        // that the handoff now holds.
        password = null
        dismiss()
        // The flag is raised after dismiss, so observers see the step already back at Idle.
        shareDetected.value = true
    }

    fun dismiss() {
        _step.value = RestoreStep.Idle
        source = null
        plan = null
        password?.fill(' ')
        password = null
    }
}
