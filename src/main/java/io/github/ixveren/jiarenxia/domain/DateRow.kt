package io.github.ixveren.jiarenxia.domain

import java.time.LocalDate

/** An important date (not a birthday or 忌日) at its next [occurrence]; [leadDays] as in its reminder offsets. */
data class DateRow(
    val dateId: String,
    val personId: String,
    val title: String,
    val occurrence: LocalDate,
    val leadDays: List<Int>,
)
