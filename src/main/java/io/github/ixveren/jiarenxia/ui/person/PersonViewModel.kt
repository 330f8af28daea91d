/*
 * Backs one person's page. It reads personId from the saved state and shares every database or
 * repository flow as a StateFlow through a single helper. All writes are fire-and-forget
 * coroutines in viewModelScope; callers see the results only when the observed flows emit again.
 * The dates flow merges the person's own rows with couple-shared rows stored on the spouse. call
 * wraps the pre-call question flow and leaves a pending contact prompt just before dialling.
 * recordBirth runs a fixed sequence of writes for a new child.
 */
package io.github.ixveren.jiarenxia.ui.person

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.BabyCelebration
import io.github.ixveren.jiarenxia.core.model.BabyCelebrationKind
import io.github.ixveren.jiarenxia.core.model.BirthdayValue
import io.github.ixveren.jiarenxia.core.model.Checklist
import io.github.ixveren.jiarenxia.core.model.ChecklistKind
import io.github.ixveren.jiarenxia.core.model.FactCategory
import io.github.ixveren.jiarenxia.core.model.FamilyGraph
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.MedReminderPref
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PersonFact
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.core.model.PregnancyStatus
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.data.AppEvents
import io.github.ixveren.jiarenxia.data.ChecklistProgress
import io.github.ixveren.jiarenxia.data.CommonChildrenAsk
import io.github.ixveren.jiarenxia.data.ContactPrompt
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.data.db.CallQuestionEntity
import io.github.ixveren.jiarenxia.data.db.FamilyTaskDao
import io.github.ixveren.jiarenxia.data.db.MedicationDao
import io.github.ixveren.jiarenxia.data.db.PersonDao
import io.github.ixveren.jiarenxia.data.db.PregnancyDao
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.PersonOverview
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.reminder.ReminderRows
import io.github.ixveren.jiarenxia.ui.common.PreCallRequest
import io.github.ixveren.jiarenxia.ui.common.preCallRequest
import io.github.ixveren.jiarenxia.ui.pregnancy.DoneBaby
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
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
    private val meds: MedicationDao,
    private val pregnancyDao: PregnancyDao,
    private val taskDao: FamilyTaskDao,
    settings: SettingsRepository,
) : ViewModel() {
    /**
     * Throws at construction if the route has no personId, so every flow and writer below can use
     * it without checks.
     */
    val personId: String = checkNotNull(saved["personId"])

    /**
     * WhileSubscribed(5_000) keeps an upstream running for five seconds after the last collector
     * leaves, so a quick resubscribe such as a rotation does not restart it. Until the first
     * emission, the value is the given initial.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)

    /**
     * Stays null until the family overview emits, and whenever the id is missing from byId.
     */
    val overview: StateFlow<PersonOverview?> = observeOverview().map { it.byId[personId] }.state(null)
    val facts = dao.observeFacts(personId).state(emptyList())
    /** The person's dates, and the couple dates kept on their spouse: one row serves both. */
    val dates = family.observeFamilyGraph().map { g ->
        val spouse = g.relationships.firstOrNull { it.type == RelationshipType.SPOUSE && personId in listOf(it.sourcePersonId, it.targetPersonId) }
            ?.let { if (it.sourcePersonId == personId) it.targetPersonId else it.sourcePersonId }
        // The spouse is found from the first SPOUSE relationship touching this person, in either
        // direction. Precedence reads own rows OR (couple-shared AND held by the spouse). For
        // example, an anniversary stored on B also appears on A's page when A and B are spouses.
        g.dates.filter { it.personId == personId || it.type.isCoupleShared && it.personId == spouse }
    }.state(emptyList())

    /** Each date's days before to remind (0: the day itself), none while switched off: what the daily check reads. */
    val leadDays = combine(dates, dao.observeReminderPreferences(), dao.observeReminderOffsets()) { ds, prefs, offsets ->
        ds.associate { it.id to ReminderRows.leadDays(it.id, prefs, offsets) }
    }.state(emptyMap())
    /**
     * Phones and questions are filtered by personId in the DAO queries.
     */
    val phones = dao.observePhones(personId).state(emptyList())
    val questions = dao.observeQuestions(personId).state(emptyList())
    /**
     * Recomputed on every graph emission. A null result hides both the suggestion card and its
     * dialog.
     */
    val parentAsk = family.observeFamilyGraph().map { CommonChildrenAsk.missingParent(it, personId) }.state(null)

    /**
     * The write is launched and not awaited. Callers get no result, and the screen picks up
     * changes through the flows.
     */
    private fun write(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    /**
     * Reads the person from the current overview value. If that has not loaded yet, the save is
     * dropped. Only name (trimmed), gender and living status change; the rest is copied.
     */
    fun savePerson(name: String, gender: Gender, livingStatus: LivingStatus) = write {
        val person = overview.value?.person ?: return@write
        family.savePerson(person.copy(name = name.trim(), gender = gender, livingStatus = livingStatus))
    }

    fun addFact(category: FactCategory, label: String?, text: String) = write {
        // A null label stays null. Otherwise both label and content are trimmed.
        dao.addFact(PersonFact(personId = personId, category = category, label = label?.trim(), content = text.trim()))
    }

    fun updateFact(id: String, label: String?, text: String) = write {
        // The update also stamps today's date on the fact.
        dao.updateFact(id, label?.trim(), text.trim(), LocalDate.now())
    }

    fun deleteFact(id: String) = write { dao.deleteFact(id) }

    /** Stores [value] as the person's date of [type] ([existing] stays on the partner who holds it); null clears it. */
    fun saveDate(type: ImportantDateType, existing: ImportantDate?, value: BirthdayValue?) = write {
        // A null value means clear. The existing row is deleted if there is one; otherwise nothing
        // happens.
        if (value == null) {
            existing?.let { dao.deleteDate(it.id) }
            return@write
        }
        val d = value.date
        val row = ImportantDate(
            personId = personId, type = type, year = d.year, month = d.month, day = d.day,
            calendarType = value.calendar, isLeapMonth = value.leapMonth,
        )
        // Editing keeps the existing id, owner and note, so the upsert replaces that row in place,
        // even when it belongs to the spouse. A new row always belongs to this person.
        dao.upsertDate(existing?.let { row.copy(id = it.id, personId = it.personId, note = it.note) } ?: row)
    }

    fun setReminder(date: ImportantDate, enabled: Boolean, daysBefore: Int) = write { dao.setReminder(date.id, enabled, daysBefore) }

    /**
     * Each relationship row from the ask is added one at a time, in the order rows() yields them.
     */
    fun addParent(ask: CommonChildrenAsk) = write { ask.rows().forEach { family.addRelationship(it) } }

    /**
     * The number is trimmed. No other fields are set here.
     */
    fun addPhone(number: String) = write { dao.upsertPhone(PhoneNumber(personId = personId, number = number.trim())) }

    fun deletePhone(id: String) = write { dao.deletePhone(id) }

    /**
     * Passes both this person and the chosen phone, so the DAO works within this person's numbers.
     */
    fun setPrimaryPhone(id: String) = write { dao.setPrimaryPhone(personId, id) }

    /**
     * The text is stored as given, with no trimming, unlike facts and phones.
     */
    fun addQuestion(text: String, keep: Boolean) =
        write { dao.upsertQuestion(CallQuestionEntity(personId = personId, text = text, keep = keep)) }

    fun updateQuestion(id: String, text: String?, keep: Boolean?) = write { dao.updateQuestion(id, text, keep) }

    /**
     * The DAO deletes by list, so a single id is wrapped.
     */
    fun deleteQuestion(id: String) = write { dao.deleteQuestions(listOf(id)) }

    /**
     * Starts a call: the questions come first when there are any (a request to show), else [dial]
     * runs at once. Dialling leaves a [ContactPrompt] for the after-call question.
     */
    suspend fun call(label: String, dial: () -> Unit): PreCallRequest? =
        preCallRequest(dao::questionsFor, personId, label) { once ->
            appEvents.pendingContactPrompt = ContactPrompt(personId, label, System.currentTimeMillis(), once)
            // The prompt is set before dialling, stamped with the current wall-clock time in
            // milliseconds. The once value is passed through unchanged from preCallRequest.
            dial()
        }

    // ---- Medication, pregnancy and newborn sections (CareSections) ----

    val graph: StateFlow<FamilyGraph?> = family.observeFamilyGraph().state(null)
    /**
     * The medication, pregnancy, task and celebration flows below are all scoped to this person by
     * their DAO queries.
     */
    val medications = meds.observeFor(personId).state(emptyList())
    val medPref = meds.observePref(personId).state(null)
    /**
     * On only when both settings are on. It starts as true until the settings emit.
     */
    val onTimeSwitchEnabled = combine(settings.medEnabled, settings.medOnTimeEnabled) { a, b -> a && b }.state(true)
    val pregnancies = pregnancyDao.observeFor(personId).state(emptyList())
    val tasks = taskDao.observeFor(personId).state(emptyList())
    val celebrations = pregnancyDao.observeCelebrations(personId).state(emptyList())

    /** The checklists on this page (PregnancyDao.observeChecklists), each with its progress. */
    val checklists = combine(pregnancyDao.observeChecklists(personId), pregnancyDao.observeChecklistProgress()) { lists, progress ->
        lists.associateWith { c -> progress.firstOrNull { it.id == c.id } ?: ChecklistProgress(c.id, 0, 0) }
    }.state(emptyMap())

    fun saveMedication(med: Medication) = write { meds.upsert(med) }
    fun savePref(pref: MedReminderPref) = write { meds.upsertPref(pref) }
    fun savePregnancy(p: Pregnancy) = write { pregnancyDao.upsert(p) }

    /**
     * The pregnancy's tasks are deleted first, then the pregnancy itself, so no tasks are left
     * pointing at a removed pregnancy.
     */
    fun deletePregnancy(p: Pregnancy) = write {
        taskDao.deleteForPregnancy(p.id)
        pregnancyDao.delete(p)
    }

    /**
     * Checkups are tasks titled 产检, with the due day stored as an epoch day. The pregnancyId link
     * lets deletePregnancy remove them.
     */
    fun addCheckup(p: Pregnancy, date: LocalDate) =
        write { taskDao.upsert(FamilyTask(personId = personId, title = "产检", dueEpochDay = date.toEpochDay(), pregnancyId = p.id)) }

    /**
     * The whole task is written back with done set.
     */
    fun markDone(task: FamilyTask) = write { taskDao.upsert(task.copy(done = true)) }

    /** Opens [p]'s 待产包, made on its first opening. */
    fun openBirthBag(p: Pregnancy, open: (checklistId: String) -> Unit) = write {
        // Looks in the current checklists value for this pregnancy's birth bag. If none is found
        // there, a new one is created and stored.
        val bag = checklists.value.keys.firstOrNull { it.pregnancyId == p.id && it.kind == ChecklistKind.BIRTH_BAG }
            ?: Checklist(personId = personId, pregnancyId = p.id, kind = ChecklistKind.BIRTH_BAG).also { pregnancyDao.upsertChecklist(it) }
        // open runs only after any upsert has finished, so the navigation target already exists.
        open(bag.id)
    }

    /** A null [date] clears the hand-set date, so the birth date rules again. */
    fun setCelebration(kind: BabyCelebrationKind, date: LocalDate?) = write {
        // Without a hand-set row the default date applies again. A set date is stored as an epoch
        // day.
        if (date == null) pregnancyDao.deleteCelebration(personId, kind)
        else pregnancyDao.upsertCelebration(BabyCelebration(personId, kind, date.toEpochDay()))
    }

    /**
     * Records a baby of [p]: a new person, the child of this person and of their spouse, with the birthday
     * [date] and an empty 出生后要办的事; the pregnancy becomes BORN. [onDone] gets every baby of the pregnancy for the birth news.
     */
    fun recordBirth(p: Pregnancy, name: String, gender: Gender, date: LocalDate, onDone: (List<DoneBaby>) -> Unit) = write {
        // The child is saved first, so the relationships written below point at an existing
        // person.
        val child = Person(name = name, gender = gender)
        family.savePerson(child)
        // The spouse is found the same way as for dates, from a single snapshot of the graph.
        val spouse = family.observeFamilyGraph().first().relationships
            .firstOrNull { it.type == RelationshipType.SPOUSE && personId in listOf(it.sourcePersonId, it.targetPersonId) }
            ?.let { if (it.sourcePersonId == personId) it.targetPersonId else it.sourcePersonId }
        // Gives one PARENT row from this person, plus one from the spouse when there is one.
        listOfNotNull(personId, spouse).forEach {
            family.addRelationship(Relationship(sourcePersonId = it, targetPersonId = child.id, type = RelationshipType.PARENT))
        }
        // The child's birthday row is built from the given date with calendarType and leap month
        // left at their defaults.
        dao.upsertDate(
            ImportantDate(personId = child.id, type = ImportantDateType.BIRTHDAY, year = date.year, month = date.monthValue, day = date.dayOfMonth),
        )
        // An endedOn that is already set is kept. For example, a second baby recorded later leaves
        // the first baby's date in place.
        val born = p.copy(status = PregnancyStatus.BORN, endedOn = p.endedOn ?: date)
        pregnancyDao.upsert(born)
        // Each recorded child gets their own 出生后要办的事 checklist, created with no items.
        pregnancyDao.upsertChecklist(Checklist(personId = child.id, pregnancyId = p.id, kind = ChecklistKind.POSTNATAL))
        // The graph is read again after all the writes, so the list given to onDone can include
        // the child just added.
        onDone(babiesOf(born, family.observeFamilyGraph().first()))
    }
}
