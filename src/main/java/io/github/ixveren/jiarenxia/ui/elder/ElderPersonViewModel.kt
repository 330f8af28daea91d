/*
 * Builds the elder-mode page of one person, selected by the personId navigation argument. It
 * combines the family overview with that person's phone and date rows. The overview supplies the
 * name, title and avatar through ElderHome.memberRow. Phones are ordered primary first. Birthday
 * dates become the entered date text plus a day countdown computed with LunarCalendar. When the
 * overview no longer contains the person, the state comes out invalid.
 */
package io.github.ixveren.jiarenxia.ui.elder

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.data.db.PersonDao
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.elder.ElderHome
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.ui.person.dateText
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** A birthday line: the date as entered, and how far off it is. */
data class ElderBirthday(val text: String, val countdown: String?)

/** [invalid]: the person is gone, and the page goes back. */
data class ElderPersonUiState(
    val invalid: Boolean = false,
    val avatarPath: String? = null,
    val label: String = "",
    val hasTitle: Boolean = false,
    val name: String = "",
    val phones: List<PhoneNumber> = emptyList(),
    val birthdays: List<ElderBirthday> = emptyList(),
)

@HiltViewModel
class ElderPersonViewModel @Inject constructor(
    savedState: SavedStateHandle,
    observeOverview: ObserveFamilyOverview,
    personDao: PersonDao,
    lunar: LunarCalendar,
) : ViewModel() {
    /**
     * checkNotNull throws if the argument is absent, so this view model cannot be created without
     * a personId.
     */
    private val personId: String = checkNotNull(savedState["personId"])

    /**
     * Any of the three flows emitting rebuilds the whole state. Until each has emitted once, the
     * default state (not invalid, empty) is shown.
     */
    val ui: StateFlow<ElderPersonUiState> = combine(
        observeOverview(), personDao.observePhones(personId), personDao.observeDates(personId),
    ) { ov, phones, dates ->
        val o = ov.byId[personId] ?: return@combine ElderPersonUiState(invalid = true)
        val row = ElderHome.memberRow(o)
        // sortedByDescending on a Boolean puts true first and is stable, so primary numbers lead
        // and the rest keep their stored order.
        ElderPersonUiState(
            avatarPath = row.avatarPath,
            label = row.label,
            hasTitle = row.hasTitle,
            name = row.name,
            phones = phones.sortedByDescending { it.isPrimary },
            birthdays = dates.filter { it.type.isBirthday() }.map { d ->
                val today = LocalDate.now()
                // nextSolar turns the stored date, lunar or solar, into its next solar occurrence
                // counted from today. A birthday on the 13th seen on the 10th gives days = 3,
                // shown as 还有 3 天; a result of 0 shows 今天.
                val days = ChronoUnit.DAYS.between(today, lunar.nextSolar(d.calendarType, d.month, d.day, d.isLeapMonth, today))
                ElderBirthday(dateText(d), if (days == 0L) "今天" else "还有 $days 天")
            },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ElderPersonUiState())
}
