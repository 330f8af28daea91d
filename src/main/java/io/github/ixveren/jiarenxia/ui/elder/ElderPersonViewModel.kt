package io.github.ixveren.jiarenxia.ui.elder

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.data.db.FamilyDao
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.elder.ElderHome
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
    familyDao: FamilyDao,
) : ViewModel() {
    private val personId: String = checkNotNull(savedState["personId"])

    val ui: StateFlow<ElderPersonUiState> = combine(observeOverview(), familyDao.observePhones()) { ov, phones ->
        val o = ov.byId[personId] ?: return@combine ElderPersonUiState(invalid = true)
        val row = ElderHome.memberRow(o)
        ElderPersonUiState(
            avatarPath = row.avatarPath,
            label = row.label,
            hasTitle = row.hasTitle,
            name = row.name,
            phones = phones.filter { it.personId == personId }.sortedByDescending { it.isPrimary },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ElderPersonUiState())
}
