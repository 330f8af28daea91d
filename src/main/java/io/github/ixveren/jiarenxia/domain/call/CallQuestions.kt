package io.github.ixveren.jiarenxia.domain.call

import io.github.ixveren.jiarenxia.data.db.CallQuestionEntity

/** A question as the call prompts carry it. */
data class CallQuestionPrompt(val id: String, val text: String)

object CallQuestions {
    /** The questions asked once (not 「每次都问」): the ones to tick off after the call. */
    fun onceQuestions(qs: List<CallQuestionEntity>): List<CallQuestionPrompt> =
        qs.filter { !it.keep }.map { CallQuestionPrompt(it.id, it.text) }

    /** The questions are shown before dialling whenever there are any. */
    fun shouldPrompt(qs: List<CallQuestionEntity>): Boolean = qs.isNotEmpty()
}
