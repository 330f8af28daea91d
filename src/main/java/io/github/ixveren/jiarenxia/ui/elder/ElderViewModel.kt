package io.github.ixveren.jiarenxia.ui.elder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.data.db.FamilyDao
import io.github.ixveren.jiarenxia.data.db.MedicationDao
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.elder.ElderHome
import io.github.ixveren.jiarenxia.domain.med.MedSchedule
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

/** The phone number a call button dials: the primary one, else the first. */
internal fun defaultNumbers(phones: List<PhoneNumber>): Map<String, String> =
    phones.groupBy { it.personId }.mapValues { (_, ps) -> (ps.firstOrNull { it.isPrimary } ?: ps.first()).number }

/** "我"'s medicines taken [today], one row per dose time. */
internal fun medPlanOf(meds: List<Medication>, today: LocalDate): List<ElderMedPlan> =
    meds.filter { it.stoppedEpochDay == null && MedSchedule.summaryOf(it, today).status == MedSchedule.Status.ONGOING }
        .flatMap { m -> m.times.map { it to m.name } }
        .groupBy({ it.first }, { it.second })
        .toSortedMap()
        .map { (minute, names) -> ElderMedPlan(minute, names.joinToString("、")) }

@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class ElderViewModel @Inject constructor(
    observeOverview: ObserveFamilyOverview,
    familyDao: FamilyDao,
    medicationDao: MedicationDao,
    private val settings: SettingsRepository,
) : ViewModel() {
    private val overview = observeOverview()
    private val selfMeds = overview.flatMapLatest { ov ->
        ov.self?.let { medicationDao.observeFor(it.person.id) } ?: flowOf(emptyList())
    }

    val ui: StateFlow<ElderUiState> = combine(overview, familyDao.observePhones(), selfMeds) { ov, phones, meds ->
        val today = LocalDate.now()
        ElderUiState(
            headerLine = today.format(HEADER),
            medPlan = medPlanOf(meds, today),
            members = ov.members.filter { !it.person.isSelf && it.person.livingStatus == LivingStatus.LIVING }
                .map(ElderHome::memberRow),
            defaultNumbers = defaultNumbers(phones),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ElderUiState())

    fun exitElderMode() {
        viewModelScope.launch { settings.setElderMode(false) }
    }

    private companion object {
        val HEADER: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)
    }
}
