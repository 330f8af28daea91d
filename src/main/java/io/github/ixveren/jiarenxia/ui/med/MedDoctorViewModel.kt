/*
 * Builds the state of the doctor sheet for one person, whose id comes from the navigation
 * arguments. It combines the family graph with that person's medications. From these it derives
 * the name, an age text from the birthday, and the medicines that have no stop day. The result is
 * held as a StateFlow that starts from an empty MedDoctorUiState.
 */
package io.github.ixveren.jiarenxia.ui.med

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.data.db.MedicationDao
import java.time.LocalDate
import java.time.Period
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** The doctor sheet: whose it is, their age when the birth year is known, and the medicines in use. */
data class MedDoctorUiState(
    val personName: String = "",
    val ageText: String? = null,
    val medications: List<Medication> = emptyList(),
)

@HiltViewModel
class MedDoctorViewModel @Inject constructor(
    saved: SavedStateHandle,
    family: FamilyRepository,
    meds: MedicationDao,
) : ViewModel() {
    /**
     * checkNotNull throws IllegalStateException when the "personId" argument is missing, so this
     * ViewModel cannot be created without one.
     */
    private val personId: String = checkNotNull(saved["personId"])

    /**
     * combine runs the block again whenever either flow emits. The first state only appears after
     * both flows have emitted at least once.
     */
    val ui: StateFlow<MedDoctorUiState> =
        combine(family.observeFamilyGraph(), meds.observeFor(personId)) { graph, list ->
            val birthday = graph.dates.firstOrNull { it.personId == personId && it.type == ImportantDateType.BIRTHDAY }
            // today is read on each emission, so the age is only worked out again when one of the
            // flows emits.
            val today = LocalDate.now()
            // A lunar birthday gives the age by year only.
            val age = birthday?.year?.let { y ->
                if (birthday.calendarType == CalendarType.SOLAR) {
                    // Period gives full years. A solar birthday on 1950-06-15, checked on
                    // 2024-06-14, gives 73. A lunar birthday with year 1950 gives 2024 − 1950 =
                    // 74. With no birthday, or no year, age stays null and no age text is shown.
                    Period.between(LocalDate.of(y, birthday.month, birthday.day), today).years
                } else today.year - y
            }
            // If the person is not in the graph, the name is an empty string. Only medications
            // whose stoppedEpochDay is null are listed.
            MedDoctorUiState(
                personName = graph.persons.firstOrNull { it.id == personId }?.name.orEmpty(),
                ageText = age?.let { "${it}岁" },
                medications = list.filter { it.stoppedEpochDay == null },
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MedDoctorUiState())
}
