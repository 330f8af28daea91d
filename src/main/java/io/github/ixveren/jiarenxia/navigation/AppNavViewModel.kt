package io.github.ixveren.jiarenxia.navigation

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.data.FamilyRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * What the intents that start MainActivity ask for (a widget row, a notification, the share sheet,
 * a file opened from another app),
 * held until the showing navigation graph consumes each request once.
 */
@HiltViewModel
class AppNavViewModel @Inject constructor(private val family: FamilyRepository) : ViewModel() {
    private val personId = MutableStateFlow<String?>(null)
    private val taskId = MutableStateFlow<String?>(null)
    private val tab = MutableStateFlow<String?>(null)
    private val shareUri = MutableStateFlow<Uri?>(null)
    private val shareText = MutableStateFlow<String?>(null)
    private val file = MutableStateFlow<Uri?>(null)

    val pendingPersonId: StateFlow<String?> = personId
    val pendingTaskId: StateFlow<String?> = taskId
    val pendingTab: StateFlow<String?> = tab
    val pendingShareUri: StateFlow<Uri?> = shareUri
    val pendingShareText: StateFlow<String?> = shareText
    /** A share package or backup opened from another app: it goes into the restore flow. */
    val pendingFile: StateFlow<Uri?> = file

    /** Extras "personId", "taskId", "openTab" (= "reminder"), a shared stream or text, and a file to view. */
    fun handle(intent: Intent) {
        intent.getStringExtra(EXTRA_PERSON_ID)?.let { personId.value = it }
        intent.getStringExtra(EXTRA_TASK_ID)?.let { taskId.value = it }
        intent.getStringExtra(EXTRA_OPEN_TAB)?.let { tab.value = it }
        if (intent.action == Intent.ACTION_SEND) {
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { shareUri.value = it }
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let { shareText.value = it }
        }
        if (intent.action == Intent.ACTION_VIEW) intent.data?.let { file.value = it }
    }

    fun consumePerson() { personId.value = null }
    fun consumeTask() { taskId.value = null }
    fun consumeTab() { tab.value = null }
    fun consumeShareUri() { shareUri.value = null }
    fun consumeShareText() { shareText.value = null }
    fun consumeFile() { file.value = null }

    suspend fun personExists(id: String): Boolean = family.person(id) != null

    companion object {
        const val EXTRA_PERSON_ID = "personId"
        const val EXTRA_TASK_ID = "taskId"
        const val EXTRA_OPEN_TAB = "openTab"
        const val TAB_REMINDER = "reminder"
    }
}
