package io.github.ixveren.jiarenxia.ui.person

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.BirthdayValue
import io.github.ixveren.jiarenxia.core.model.FactCategory
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.PersonFact
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.data.AppEvents
import io.github.ixveren.jiarenxia.data.ContactPrompt
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.data.db.CallQuestionEntity
import io.github.ixveren.jiarenxia.data.db.PersonDao
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.PersonOverview
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.ui.common.PreCallRequest
import io.github.ixveren.jiarenxia.ui.common.preCallRequest
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** One person's page: the person from the route's personId and what hangs on them. */
@HiltViewModel
class PersonViewModel @Inject constructor(
    saved: SavedStateHandle,
    observeOverview: ObserveFamilyOverview,
    private val family: FamilyRepository,
    private val dao: PersonDao,
    private val appEvents: AppEvents,
    val lunar: LunarCalendar,
) : ViewModel() {
    private val personId: String = checkNotNull(saved["personId"])

    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)

    val overview: StateFlow<PersonOverview?> = observeOverview().map { it.byId[personId] }.state(null)
    val facts = dao.observeFacts(personId).state(emptyList())
    val dates = dao.observeDates(personId).state(emptyList())
    val phones = dao.observePhones(personId).state(emptyList())
    val questions = dao.observeQuestions(personId).state(emptyList())

    private fun io(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    fun savePerson(name: String, gender: Gender, livingStatus: LivingStatus) = io {
        val person = overview.value?.person ?: return@io
        family.savePerson(person.copy(name = name.trim(), gender = gender, livingStatus = livingStatus))
    }

    fun addFact(category: FactCategory, label: String?, text: String) = io {
        dao.addFact(PersonFact(personId = personId, category = category, label = label?.trim(), content = text.trim()))
    }

    fun updateFact(id: String, label: String?, text: String) = io {
        dao.updateFact(id, label?.trim(), text.trim(), LocalDate.now())
    }

    fun deleteFact(id: String) = io { dao.deleteFact(id) }

    /** Stores [value] as the person's date of [type]; null clears it. */
    fun saveDate(type: ImportantDateType, existing: ImportantDate?, value: BirthdayValue?) = io {
        if (value == null) {
            existing?.let { dao.deleteDate(it.id) }
            return@io
        }
        val d = value.date
        val row = ImportantDate(
            personId = personId, type = type, year = d.year, month = d.month, day = d.day,
            calendarType = value.calendar, isLeapMonth = value.leapMonth,
        )
        dao.upsertDate(existing?.let { row.copy(id = it.id, note = it.note) } ?: row)
    }

    fun addPhone(number: String) = io { dao.upsertPhone(PhoneNumber(personId = personId, number = number.trim())) }

    fun deletePhone(id: String) = io { dao.deletePhone(id) }

    fun addQuestion(text: String, keep: Boolean) =
        io { dao.upsertQuestion(CallQuestionEntity(personId = personId, text = text, keep = keep)) }

    fun updateQuestion(id: String, text: String?, keep: Boolean?) = io { dao.updateQuestion(id, text, keep) }

    fun deleteQuestion(id: String) = io { dao.deleteQuestions(listOf(id)) }

    /**
     * Starts a call: the questions come first when there are any (a request to show), else [dial]
     * runs at once. Dialling leaves a [ContactPrompt] for the after-call question.
     */
    suspend fun call(label: String, dial: () -> Unit): PreCallRequest? =
        preCallRequest(dao::questionsFor, personId, label) { once ->
            appEvents.pendingContactPrompt = ContactPrompt(personId, label, System.currentTimeMillis(), once)
            dial()
        }
}
