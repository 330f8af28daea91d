/*
 * Turns the reminder snapshot into the home-visit page's state and writes that page's edits back.
 * ui maps each emission of ReminderData.observe into one row per home plan, the living relatives
 * who can be picked as members, and the holiday nudge flag from the snapshot's prefs. Home edits
 * go to the reminder DAO, and the nudge goes through SettingsRepository. The write methods never
 * touch ui, so the page changes only when the observed data emits again.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.HomePlan
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.data.HomeIntervals
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.reminder.FamilyTies
import io.github.ixveren.jiarenxia.reminder.ReminderData
import io.github.ixveren.jiarenxia.reminder.ReminderRows
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** A living family member who can belong to a home; [text] is the title with the name. */
data class HomeCandidate(val personId: String, val isParent: Boolean, val text: String)

/**
 * memberIds keeps the raw ids so a dialog can start from the current picks, and intervalDays keeps
 * the raw interval beside its optional label.
 */
data class HomeVisitRow(
    val planId: String,
    val label: String,
    val memberIds: List<String>,
    val memberValue: String?,
    val intervalDays: Int,
    val intervalLabel: String?,
    val lastVisitText: String?,
)

data class HomeVisitUi(
    val homes: List<HomeVisitRow> = emptyList(),
    val candidates: List<HomeCandidate> = emptyList(),
    val holidayNudge: Boolean = true,
)

/** The member dialog edits a home, or picks the members of a new one. */
sealed interface MemberPick {
    data class Edit(val row: HomeVisitRow) : MemberPick
    data object Add : MemberPick
}

/** The interval dialog finishes adding a home, or edits one's interval. */
sealed interface IntervalPick {
    data class Add(val memberIds: List<String>) : IntervalPick
    data class Edit(val row: HomeVisitRow) : IntervalPick
}

@HiltViewModel
class HomeVisitViewModel @Inject constructor(
    private val settings: SettingsRepository,
    private val db: AppDatabase,
    data: ReminderData,
) : ViewModel() {
    /**
     * Month and day with no year or padding, so the 5th of March prints as 3月5日.
     */
    private val md = DateTimeFormatter.ofPattern("M月d日")

    /** Null until the family is read, so the first 添加一个家 preselects the parents. */
    val ui: StateFlow<HomeVisitUi?> = data.observe().map { s ->
        val today = LocalDate.now()
        // With no self in the snapshot there are no parents, so no candidate is marked isParent.
        val parents = s.self?.let { FamilyTies.parentsOf(it.id, s.relationships) }.orEmpty()
        HomeVisitUi(
            homes = s.homePlans.map { plan ->
                val last = ReminderRows.lastVisit(plan, s)
                // lastVisitText pairs the formatted date with ReminderRows.days from today, as in
                // 3月5日（7 天前）, or reads 还没有记录 when there is no visit; today is read per emission.
                HomeVisitRow(
                    planId = plan.id,
                    label = ReminderRows.homeLabel(plan, s),
                    memberIds = plan.members,
                    memberValue = "${plan.members.size} 人",
                    intervalDays = plan.intervalDays,
                    intervalLabel = HomeIntervals.label(plan.intervalDays),
                    lastVisitText = last?.let { "${it.format(md)}（${ReminderRows.days(today, it)} 天前）" } ?: "还没有记录",
                )
            },
            candidates = s.persons.filter { !it.isSelf && it.livingStatus == LivingStatus.LIVING }.map { p ->
                val label = s.labelOf(p.id)
                // Uses the title alone when it equals the name, otherwise the title and then the
                // name in full-width brackets, as in 妈妈（name）.
                HomeCandidate(p.id, p.id in parents, if (label == p.name) label else "$label（${p.name}）")
            },
            holidayNudge = s.prefs.holidayNudge,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val dao get() = db.reminderDao()

    /**
     * Reads every stored plan, applies change to the one with planId and upserts the result; an
     * unknown id writes nothing.
     */
    private fun edit(planId: String, change: (HomePlan) -> HomePlan) {
        viewModelScope.launch { dao.homePlans().firstOrNull { it.id == planId }?.let { dao.upsertHomePlan(change(it)) } }
    }

    fun setHolidayNudge(on: Boolean) {
        viewModelScope.launch { settings.updateReminders { it.copy(holidayNudge = on) } }
    }

    fun addHome(memberIds: List<String>, intervalDays: Int) {
        // Members are stored as one comma-joined string, so [a, b] becomes a,b; the id comes from
        // HomePlan's default.
        viewModelScope.launch { dao.upsertHomePlan(HomePlan(memberIds = memberIds.joinToString(","), intervalDays = intervalDays)) }
    }

    /**
     * Uses the same comma-joined form as addHome; all other fields are carried over from the
     * stored plan.
     */
    fun updateMembers(planId: String, memberIds: List<String>) = edit(planId) { it.copy(memberIds = memberIds.joinToString(",")) }

    fun updateInterval(planId: String, days: Int) = edit(planId) { it.copy(intervalDays = days) }

    /** The "见面" records stay. */
    fun deleteHome(planId: String) {
        viewModelScope.launch { dao.deleteHomePlan(planId) }
    }
}
