package io.github.ixveren.jiarenxia.data

import io.github.ixveren.jiarenxia.domain.call.CallQuestionPrompt
import javax.inject.Inject
import javax.inject.Singleton

/** A call that was started from the app, to be asked about when the user comes back. */
data class ContactPrompt(
    val personId: String,
    val label: String,
    val atMillis: Long,
    val oneTimeQuestions: List<CallQuestionPrompt>,
)

/** Hand-over between pages and the top-level host within one app process. */
@Singleton
class AppEvents @Inject constructor() {
    /** Set when the dialer is opened; PostCallPromptEffect takes it on the next resume. */
    var pendingContactPrompt: ContactPrompt? = null
}
