/*
 * Checks two rules around calls: the time window in which the prompt shows after dialling, and
 * which stored questions are ticked off or cause a prompt.
 */
package io.github.ixveren.jiarenxia.domain

import io.github.ixveren.jiarenxia.data.db.CallQuestionEntity
import io.github.ixveren.jiarenxia.domain.call.CallQuestionPrompt
import io.github.ixveren.jiarenxia.domain.call.CallQuestions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CallRulesTest {
    @Test
    fun promptShowsOnlyWithinTheWindowAfterDialling() {
        val at = 1_000_000_000L
        // The prompt is visible 60 s after dialling. It is hidden one millisecond past
        // PROMPT_WINDOW_MILLIS and at any time before the dial time.
        assertTrue(ContactSchedule.promptVisible(at, at + 60_000))
        assertFalse(ContactSchedule.promptVisible(at, at + ContactSchedule.PROMPT_WINDOW_MILLIS + 1))
        assertFalse(ContactSchedule.promptVisible(at, at - 1))
    }

    @Test
    fun onlyOneTimeQuestionsAreTickedOffAndAnyQuestionPrompts() {
        val qs = listOf(
            CallQuestionEntity(id = "a", personId = "p", text = "身体怎么样"),
            CallQuestionEntity(id = "b", personId = "p", text = "钱够不够花", keep = true),
        )
        // onceQuestions keeps only the questions without keep and reduces each to its id and text.
        // shouldPrompt is true for a list that holds only a kept question, and false for an empty
        // list.
        assertEquals(listOf(CallQuestionPrompt("a", "身体怎么样")), CallQuestions.onceQuestions(qs))
        assertTrue(CallQuestions.shouldPrompt(qs.drop(1)))
        assertFalse(CallQuestions.shouldPrompt(emptyList()))
    }
}
