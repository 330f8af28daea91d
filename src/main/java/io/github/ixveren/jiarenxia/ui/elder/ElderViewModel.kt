/*
 * Builds the elder-mode home screen: the date header, "我"'s medicine plan for today, reminders
 * within the next 30 days, the living relatives, and a default phone number per person. "我"'s
 * medicines come from a query that flatMapLatest switches whenever the self person changes. That
 * query, the family overview and the reminder snapshot are combined, and each emission recomputes
 * every field using the date read at that moment. medPlanOf keeps only unstopped, ongoing
 * medicines and groups their names by dose minute. upcomingOf keeps timeline items 0 to 30 days
 * away.
 */
package io.github.ixveren.jiarenxia.ui.elder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.data.db.MedicationDao
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.elder.ElderHome
import io.github.ixveren.jiarenxia.domain.elder.ElderHome.UpcomingKind
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.med.MedSchedule
import io.github.ixveren.jiarenxia.reminder.ReminderData
import io.github.ixveren.jiarenxia.reminder.ReminderRows
import io.github.ixveren.jiarenxia.reminder.ReminderSnapshot
import io.github.ixveren.jiarenxia.ui.reminder.TimelineItem
import io.github.ixveren.jiarenxia.ui.reminder.timelineItems
import io.github.ixveren.jiarenxia.ui.reminder.titleOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** One dose time of today and what is taken then. */
data class ElderMedPlan(val minute: Int, val text: String)

/** [defaultNumbers]: each person's primary number, else their first. */
data class ElderUiState(
    val headerLine: String = "",
    val medPlan: List<ElderMedPlan> = emptyList(),
    val upcoming: List<ElderHome.UpcomingRow> = emptyList(),
    val members: List<ElderHome.MemberRow> = emptyList(),
    val defaultNumbers: Map<String, String> = emptyMap(),
)

/** "我"'s medicines taken [today], one row per dose time. */
internal fun medPlanOf(meds: List<Medication>, today: LocalDate): List<ElderMedPlan> =
    meds.filter { it.stoppedEpochDay == null && MedSchedule.summaryOf(it, today).status == MedSchedule.Status.ONGOING }
        .flatMap { m -> m.times.map { it to m.name } }
        .groupBy({ it.first }, { it.second })
        .toSortedMap()
        .map { (minute, names) -> ElderMedPlan(minute, names.joinToString("、")) }

/** The reminder timeline's rows from [today] to 30 days on. */
internal fun upcomingOf(s: ReminderSnapshot, today: LocalDate, lunar: LunarCalendar): List<ElderHome.UpcomingRow> =
    timelineItems(s, today, lunar).mapNotNull { item ->
        val days = ReminderRows.days(item.date, today).takeIf { it in 0..30 } ?: return@mapNotNull null
        // Birthdays and other dates carry their person, and tasks have none. A tomb event uses its
        // first listed person, or null when it lists none.
        val (kind, personId) = when (item) {
            is TimelineItem.Bday -> UpcomingKind.BIRTHDAY to item.row.personId
            is TimelineItem.DateItem -> UpcomingKind.DATE to item.row.personId
            is TimelineItem.Task -> UpcomingKind.TASK to null
            is TimelineItem.Tomb -> UpcomingKind.TOMB to item.event.personIds.firstOrNull()
        }
        // Worked mapping: 0 gives 今天, 1 gives 明天, 12 gives 12 天后. Past items (negative days) and
        // items past 30 days never reach here.
        val dayLabel = when (days) { 0 -> "今天"; 1 -> "明天"; else -> "$days 天后" }
        ElderHome.UpcomingRow(kind, item.date, personId, dayLabel, titleOf(item), null)
    }

/**
 * The opt-in is needed because flatMapLatest is marked experimental in kotlinx.coroutines.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class ElderViewModel @Inject constructor(
    observeOverview: ObserveFamilyOverview,
    reminderData: ReminderData,
    medicationDao: MedicationDao,
    private val lunar: LunarCalendar,
    private val settings: SettingsRepository,
) : ViewModel() {
    /**
     * Kept as a field because both selfMeds and ui build on the same overview flow.
     */
    private val overview = observeOverview()
    /**
     * flatMapLatest cancels the previous medication query when the overview emits again. With no
     * self person it emits an empty list, so combine is not held back waiting.
     */
    private val selfMeds = overview.flatMapLatest { ov ->
        ov.self?.let { medicationDao.observeFor(it.person.id) } ?: flowOf(emptyList())
    }

    /**
     * today is read per emission, so the header and day counts follow the date at the time some
     * input last emitted.
     */
    val ui: StateFlow<ElderUiState> = combine(overview, reminderData.observe(), selfMeds) { ov, s, meds ->
        val today = LocalDate.now()
        // medPlanOf worked case: medicine A at minutes 480 and 1200 and B at 480 give (480, "A、B")
        // then (1200, "A"), sorted by minute. Members leave out "我" and anyone not LIVING.
        // defaultNumbers keeps only persons for whom numberOf returns a number.
        ElderUiState(
            headerLine = today.format(HEADER),
            medPlan = medPlanOf(meds, today),
            upcoming = upcomingOf(s, today, lunar),
            members = ov.members.filter { !it.person.isSelf && it.person.livingStatus == LivingStatus.LIVING }
                .map(ElderHome::memberRow),
            defaultNumbers = s.persons.mapNotNull { p -> s.numberOf(p.id)?.let { p.id to it } }.toMap(),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ElderUiState())

    /**
     * Launches the settings write and returns at once; nothing here changes the UI state.
     */
    fun exitElderMode() {
        viewModelScope.launch { settings.setElderMode(false) }
    }

    private companion object {
        /**
         * Locale.CHINA makes EEEE a Chinese weekday name, so a date renders like 3月5日 星期三.
         */
        val HEADER: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)
    }
}
