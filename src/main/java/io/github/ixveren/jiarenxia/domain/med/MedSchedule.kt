package io.github.ixveren.jiarenxia.domain.med

import io.github.ixveren.jiarenxia.core.model.Medication
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** How a medicine is taken and where its course stands, as the medication card shows it. */
object MedSchedule {
    enum class Status { NOT_STARTED, ONGOING, COURSE_ENDED }

    /**
     * [mainLine]: the dose times; [detailLine]: the course (start ahead, days left, ended), null for a
     * running medicine with no course end. [coursePending]: the course ends within [PENDING_DAYS].
     */
    data class Summary(val mainLine: String, val detailLine: String?, val coursePending: Boolean, val status: Status)

    /** A course ending within this many days asks for a refill or a stop. */
    const val PENDING_DAYS = 3

    private val SHORT = DateTimeFormatter.ofPattern("M月d日")

    fun shortDate(d: LocalDate): String = d.format(SHORT)

    fun summaryOf(med: Medication, today: LocalDate): Summary {
        val start = LocalDate.ofEpochDay(med.startEpochDay)
        val end = med.courseEndEpochDay?.let(LocalDate::ofEpochDay)
        val mainLine = if (med.times.isEmpty()) "不定时"
        else "每天 ${med.times.size} 次：" + med.times.joinToString("、") { "%02d:%02d".format(it / 60, it % 60) }
        val status = when {
            start.isAfter(today) -> Status.NOT_STARTED
            end != null && end.isBefore(today) -> Status.COURSE_ENDED
            else -> Status.ONGOING
        }
        val left = end?.let { ChronoUnit.DAYS.between(today, it).toInt() }
        val detail = when (status) {
            Status.NOT_STARTED -> "${shortDate(start)}开始" + (end?.let { "，疗程到${shortDate(it)}" } ?: "")
            Status.COURSE_ENDED -> "疗程已于${shortDate(end!!)}结束"
            Status.ONGOING -> when (left) {
                null -> null
                0 -> "疗程今天结束"
                else -> "疗程到${shortDate(end)}，还剩 $left 天"
            }
        }
        val pending = status == Status.ONGOING && left != null && left <= PENDING_DAYS
        return Summary(mainLine, detail, pending, status)
    }
}
