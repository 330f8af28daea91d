/*
 * Decides before a call whether to show the person's questions, and renders that prompt.
 * preCallRequest loads the questions and picks out the once-only prompts. It then either dials at
 * once or returns a PreCallRequest whose onConfirm dials later. The caller shows
 * PreCallQuestionsDialog for a non-null result, and confirming runs onConfirm and then onDismiss.
 */
package io.github.ixveren.jiarenxia.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.ixveren.jiarenxia.data.db.CallQuestionEntity
import io.github.ixveren.jiarenxia.domain.call.CallQuestionPrompt
import io.github.ixveren.jiarenxia.domain.call.CallQuestions
import io.github.ixveren.jiarenxia.ui.designsystem.DialogTitle

/**
 * 拨打前的提示请求：待提问题列表 + 确认后继续拨打。
 * `label` 用于标题。
 */
data class PreCallRequest(
    val label: String,
    val questions: List<CallQuestionEntity>,
    val onConfirm: () -> Unit,
)

/**
 * 拨打通话流程入口：读题 → 需要提问则返回请求交由 UI 弹窗；否则把一次性题注入并直接拨打。
 * 返回 null 说明已直接拨打。
 */
suspend fun preCallRequest(
    questionsFor: suspend (String) -> List<CallQuestionEntity>,
    personId: String,
    label: String,
    onDial: (List<CallQuestionPrompt>) -> Unit,
): PreCallRequest? {
    val qs = questionsFor(personId)
    /**
     * Computed before the branch so both paths pass the same prompts to onDial.
     */
    val once = CallQuestions.onceQuestions(qs)
    return if (CallQuestions.shouldPrompt(qs)) {
        // Dialing is deferred into the lambda, so nothing dials until the user confirms, and
        // cancelling never dials.
        PreCallRequest(label, qs) { onDial(once) }
    } else {
        // The dial happens inside this suspend call, before null is returned.
        onDial(once)
        null
    }
}

/** 拨打前提示问题的弹窗。确认后执行 [PreCallRequest.onConfirm]。 */
@Composable
fun PreCallQuestionsDialog(request: PreCallRequest, onDismiss: () -> Unit) {
    // On confirm, onConfirm runs before onDismiss, so dialing starts before the dialog state is
    // cleared.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle("打给${request.label}之前") },
        text = { PreCallQuestionsBody(questions = request.questions) },
        confirmButton = {
            TextButton(onClick = {
                request.onConfirm()
                onDismiss()
            }) { Text("继续拨打") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

/**
 * Shows every question's text as a bullet under a heading; an empty list shows only the heading.
 */
@Composable
fun PreCallQuestionsBody(questions: List<CallQuestionEntity>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "记得问：", style = MaterialTheme.typography.bodyLarge)
        questions.forEach { q ->
            Text(text = "· ${q.text}", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
