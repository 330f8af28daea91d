package io.github.ixveren.jiarenxia.reminder

import io.github.ixveren.jiarenxia.core.model.FamilyTask
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** When a family task is due. */
object TaskSchedule {
    fun dueDate(task: FamilyTask): LocalDate = LocalDate.ofEpochDay(task.dueEpochDay)

    /** Days from [today] to [due]; negative once overdue. */
    fun daysUntil(due: LocalDate, today: LocalDate): Int = ChronoUnit.DAYS.between(today, due).toInt()
}
