package io.github.ixveren.jiarenxia.reminder

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.HomePlan
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.MedReminderPref
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import io.github.ixveren.jiarenxia.domain.DateRow
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.med.MedSchedule
import io.github.ixveren.jiarenxia.domain.tomb.Departed
import io.github.ixveren.jiarenxia.domain.tomb.TombCalendar
import io.github.ixveren.jiarenxia.domain.tomb.TombEvent
import io.github.ixveren.jiarenxia.domain.tomb.TombMourner
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** A living person's birthday at its [nextSolar] date (a lunar birthday converted); [elder]: an older generation. */
data class BirthdayRow(
    val personId: String,
    val label: String,
    val nextSolar: LocalDate,
    val lunar: Boolean,
    val number: String?,
    val elder: Boolean,
    val leadDays: List<Int>,
)

/** One notification: [key] tells it apart from the others of its channel. */
data class ReminderMessage(val key: String, val title: String, val text: String)

/** The reminder rows and messages of one snapshot, as of a given day. */
object ReminderRows {
    private val MD = DateTimeFormatter.ofPattern("M月d日")

    fun days(date: LocalDate, today: LocalDate): Int = ChronoUnit.DAYS.between(today, date).toInt()

    /** "今天", "明天", or "还有 N 天（M月d日）". */
    fun whenText(date: LocalDate, today: LocalDate): String = when (val n = days(date, today)) {
        0 -> "今天"
        1 -> "明天"
        else -> "还有 $n 天（${date.format(MD)}）"
    }

    /** Days before a date to remind: its preference's offsets, none when switched off, else the day itself. */
    fun leadDays(dateId: String, prefs: List<ReminderPreference>, offsets: List<ReminderOffset>): List<Int> {
        val pref = prefs.firstOrNull { it.importantDateId == dateId } ?: return listOf(0)
        if (!pref.enabled) return emptyList()
        return offsets.filter { it.reminderPreferenceId == pref.id }.map { it.daysBefore }.ifEmpty { listOf(0) }
    }

    fun birthdays(s: ReminderSnapshot, today: LocalDate, lunar: LunarCalendar): List<BirthdayRow> {
        val generations = s.self?.let { FamilyTies.generations(it.id, s.relationships) }.orEmpty()
        return s.dates.filter { it.type.isBirthday() && s.byId[it.personId]?.livingStatus == LivingStatus.LIVING }.map { d ->
            BirthdayRow(
                personId = d.personId,
                label = s.labelOf(d.personId),
                nextSolar = lunar.nextSolar(d.calendarType, d.month, d.day, d.isLeapMonth, today),
                lunar = d.calendarType == CalendarType.LUNAR,
                number = s.numberOf(d.personId),
                elder = (generations[d.personId] ?: 0) > 0,
                leadDays = leadDays(d.id, s.datePrefs, s.offsets),
            )
        }
    }

    /** Anniversaries and the like; birthdays and 忌日 have rows of their own. */
    fun dates(s: ReminderSnapshot, today: LocalDate, lunar: LunarCalendar): List<DateRow> =
        s.dates.filter { !it.type.isBirthday() && it.type != ImportantDateType.DEATH_ANNIVERSARY && it.personId in s.byId }
            .map { d ->
                val name = if (d.type == ImportantDateType.CUSTOM) d.note ?: d.type.label else d.type.label
                DateRow(d.id, d.personId, s.labelOf(d.personId) + name,
                    lunar.nextSolar(d.calendarType, d.month, d.day, d.isLeapMonth, today), leadDays(d.id, s.datePrefs, s.offsets))
            }

    /** The deceased family members; direct relatives are in the festival list unless switched off. */
    fun mourners(s: ReminderSnapshot): List<TombMourner> {
        val direct = s.self?.let { FamilyTies.directRelatives(it.id, s.relationships) }.orEmpty()
        return s.persons.filter { it.livingStatus == LivingStatus.DECEASED && !it.isSelf }.map { p ->
            val title = s.titles[p.id]?.takeIf { it != p.name }
            TombMourner(p.id, title ?: p.name, p.name, title, p.id in direct)
        }
    }

    fun isOn(m: TombMourner, prefs: ReminderPrefs): Boolean =
        m.personId !in prefs.tombExcluded && (m.personId in prefs.tombIncluded || m.defaultOn)

    fun tombEvents(s: ReminderSnapshot, today: LocalDate, lunar: LunarCalendar): List<TombEvent> {
        val departed = s.dates.filter { it.type == ImportantDateType.DEATH_ANNIVERSARY && it.personId in s.byId }
            .map { Departed(it.personId, s.labelOf(it.personId), it, leadDays(it.id, s.datePrefs, s.offsets)) }
        val p = s.prefs
        return TombCalendar.events(today, p.tombDays, p.zhongyuanDay, mourners(s).filter { isOn(it, p) }, departed, lunar)
    }

    fun homeLabel(plan: HomePlan, s: ReminderSnapshot): String = plan.members.filter { it in s.byId }.joinToString("、") { s.labelOf(it) }

    /** The last day any member of [plan] was met ("回家了"; calls don't count), or null before the first visit. */
    fun lastVisit(plan: HomePlan, s: ReminderSnapshot): LocalDate? =
        s.contacts.filter { it.met && it.personId in plan.members }.maxOfOrNull { it.atMillis }?.let(::dayOf)

    /** The day a home's interval counts from: the last visit, or the day the home was added. */
    fun visitBase(plan: HomePlan, s: ReminderSnapshot): LocalDate = lastVisit(plan, s) ?: dayOf(plan.createdAt)

    private fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

    /**
     * 联系家人: a home whose interval is up today, counted from the last visit (or from when the home was
     * added); with the holiday nudge, 7 days before 春节, 中秋, 国庆 or a member's birthday once more than half
     * an interval has passed.
     */
    private fun homeMessages(s: ReminderSnapshot, today: LocalDate, lunar: LunarCalendar): List<ReminderMessage> =
        s.homePlans.flatMap { plan ->
            val since = days(today, visitBase(plan, s))
            val label = homeLabel(plan, s)
            val due = if (since == plan.intervalDays) listOf(
                ReminderMessage("home-${plan.id}", "该回家看看${label}了", "离上次回家已经 $since 天"),
            ) else emptyList()
            val holidays = listOf(
                "春节" to lunar.nextSolar(CalendarType.LUNAR, 1, 1, false, today),
                "中秋" to lunar.nextSolar(CalendarType.LUNAR, 8, 15, false, today),
                "国庆" to lunar.nextSolar(CalendarType.SOLAR, 10, 1, false, today),
            ) + birthdays(s, today, lunar).filter { it.personId in plan.members }.map { "${it.label}生日" to it.nextSolar }
            val nudge = holidays.firstOrNull { days(it.second, today) == 7 }
                ?.takeIf { s.prefs.holidayNudge && since * 2 > plan.intervalDays }
                ?.let { ReminderMessage("home-nudge-${plan.id}", "再过 7 天就是${it.first}", "离上次回家看看${label}已经 $since 天") }
            due + listOfNotNull(nudge)
        }

    /** What [category]'s daily check posts on [today]. */
    fun messages(category: ReminderCategory, s: ReminderSnapshot, today: LocalDate, lunar: LunarCalendar): List<ReminderMessage> =
        when (category) {
            ReminderCategory.BIRTHDAY ->
                birthdays(s, today, lunar).filter { days(it.nextSolar, today) in it.leadDays }
                    .map { ReminderMessage("birthday-${it.personId}", "${it.label}生日", whenText(it.nextSolar, today)) } +
                    dates(s, today, lunar).filter { days(it.occurrence, today) in it.leadDays }
                        .map { ReminderMessage("date-${it.dateId}", it.title, whenText(it.occurrence, today)) }
            ReminderCategory.TASK -> s.tasks.filter { !it.done && TaskSchedule.dueDate(it) == today }
                .map { ReminderMessage("task-${it.id}", it.title, "今天要办") }
            ReminderCategory.CONTACT -> homeMessages(s, today, lunar)
            ReminderCategory.TOMB -> tombEvents(s, today, lunar).filter { days(it.date, today) in it.leadDays }
                .map { ReminderMessage("tomb-${it.day}-${it.personIds.joinToString()}", it.title, whenText(it.date, today)) }
            ReminderCategory.MED -> s.medications.filter { medPref(it.personId, s.medPrefs, s.self?.id).courseRefill }.mapNotNull { m ->
                val sum = MedSchedule.summaryOf(m, today)
                val left = m.courseEndEpochDay?.let { it - today.toEpochDay() }
                if (sum.coursePending && (left == 0L || left == MedSchedule.PENDING_DAYS.toLong())) {
                    ReminderMessage("med-${m.id}", "${s.labelOf(m.personId)}的${m.name}", "${sum.detailLine}，记得续药或停药")
                } else null
            }
        }

    /** [personId]'s medicine switches: the saved ones, else the defaults. */
    fun medPref(personId: String, saved: List<MedReminderPref>, selfId: String?): MedReminderPref =
        saved.firstOrNull { it.personId == personId } ?: MedReminderPref.default(personId, personId == selfId)

    /** 按时吃: the medicines with a dose at [minute] whose person has 按时吃提醒 on. */
    fun doses(s: ReminderSnapshot, minute: Int, today: LocalDate): List<ReminderMessage> =
        s.medications.filter { m ->
            medPref(m.personId, s.medPrefs, s.self?.id).onTime && minute in m.times && MedSchedule.summaryOf(m, today).status == MedSchedule.Status.ONGOING
        }.map { ReminderMessage("dose-${it.id}", "该吃药了", "${it.name} · ${ReminderTiming.format(minute)}") }
}
