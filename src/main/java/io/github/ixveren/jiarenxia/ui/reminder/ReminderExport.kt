package io.github.ixveren.jiarenxia.ui.reminder

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.reminder.ReminderSnapshot
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** The export dialog's range chips, in chip order. */
enum class ExportRangePreset(val label: String) {
    DAYS_30("未来 30 天"),
    DAYS_90("未来 90 天"),
    CUSTOM("自定义"),
}

@Composable
fun ReminderExportDialogTitle() = Text("导出到日历")

@Composable
fun ReminderExportConfirmLabel() = Text("导出")

@Composable
fun ReminderExportCancelLabel() = Text("取消")

/** The timeline from [from] to [to] as an iCalendar file, each item an all-day event; [includeOverdue] adds the open overdue tasks. */
object ReminderIcs {
    private val DAY = DateTimeFormatter.ofPattern("yyyyMMdd")

    fun items(s: ReminderSnapshot, from: LocalDate, to: LocalDate, includeOverdue: Boolean, today: LocalDate, lunar: LunarCalendar): List<TimelineItem> {
        // Each yearly date falls once in any year-long window, so the range is read one year at a time.
        val yearly = generateSequence(from) { it.plusYears(1) }.takeWhile { it <= to }.flatMap { start ->
            val end = minOf(to, start.plusYears(1).minusDays(1))
            timelineItems(s, start, lunar).filter { it !is TimelineItem.Task && it.date >= start && it.date <= end }
        }
        val tasks = timelineItems(s, today, lunar).filterIsInstance<TimelineItem.Task>()
            .filter { (it.date >= from && it.date <= to) || (includeOverdue && it.date < today) }
        return (yearly.toList() + tasks).sortedBy { it.date }
    }

    fun write(items: List<TimelineItem>, now: ZonedDateTime): String = buildString {
        fun line(s: String) = append(s).append("\r\n")
        line("BEGIN:VCALENDAR")
        line("VERSION:2.0")
        line("PRODID:-//jiarenxia//reminders//ZH")
        val stamp = now.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"))
        items.forEachIndexed { i, item ->
            line("BEGIN:VEVENT")
            line("UID:${item.date.format(DAY)}-$i@jiarenxia")
            line("DTSTAMP:$stamp")
            line("DTSTART;VALUE=DATE:${item.date.format(DAY)}")
            line("SUMMARY:" + titleOf(item).replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,"))
            line("END:VEVENT")
        }
        line("END:VCALENDAR")
    }
}
