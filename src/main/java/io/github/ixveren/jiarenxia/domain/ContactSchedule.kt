package io.github.ixveren.jiarenxia.domain

object ContactSchedule {
    /** How long after dialling the app still asks whether the call got through. */
    const val PROMPT_WINDOW_MILLIS = 2 * 60 * 60 * 1000L

    /** A prompt dialled at [atMillis] is shown at [nowMillis] unless it is too old (or from the future). */
    fun promptVisible(atMillis: Long, nowMillis: Long): Boolean = nowMillis - atMillis in 0..PROMPT_WINDOW_MILLIS
}
