package io.github.ixveren.jiarenxia.domain.med

/** Which of today's doses comes next. */
object MedOnTime {
    /** Index of the first dose at or after [nowMinute] in the sorted [minutes]; -1 when none is left today. */
    fun highlightIndex(minutes: List<Int>, nowMinute: Int): Int = minutes.indexOfFirst { it >= nowMinute }
}
