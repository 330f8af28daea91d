/*
 * Gathers every table the reminders read into one snapshot, either on demand or as a flow.
 * snapshot fetches each DAO list plus the display titles and the reminder settings. It takes the
 * titles and settings from its arguments when they are given, so a caller that already holds them
 * skips another read. observe re-runs snapshot whenever a listed table, the settings or the family
 * overview changes. ReminderSnapshot then answers lookups by person id.
 */
package io.github.ixveren.jiarenxia.reminder

import io.github.ixveren.jiarenxia.core.model.ContactLog
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.HomePlan
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.MedReminderPref
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.FamilyOverview
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/** Everything the reminders are made of, read in one go. [titles]: each person's title as seen from "我". */
data class ReminderSnapshot(
    val persons: List<Person>,
    val relationships: List<Relationship>,
    val titles: Map<String, String>,
    val phones: List<PhoneNumber>,
    val dates: List<ImportantDate>,
    val datePrefs: List<ReminderPreference>,
    val offsets: List<ReminderOffset>,
    val tasks: List<FamilyTask>,
    val contacts: List<ContactLog>,
    val homePlans: List<HomePlan>,
    val medications: List<Medication>,
    val prefs: ReminderPrefs,
    val medPrefs: List<MedReminderPref> = emptyList(),
) {
    /**
     * When two persons share an id, associateBy keeps the last one.
     */
    val byId: Map<String, Person> = persons.associateBy { it.id }
    /**
     * Null when no person is marked as self; self-based lookups then get empty maps or a null self
     * id.
     */
    val self: Person? = persons.firstOrNull { it.isSelf }

    /** The title, or the name where the title is only the name. */
    fun labelOf(id: String): String = titles[id] ?: byId[id]?.name.orEmpty()

    /** The primary number, else any. */
    fun numberOf(id: String): String? =
        phones.filter { it.personId == id }.let { ps -> (ps.firstOrNull { it.isPrimary } ?: ps.firstOrNull())?.number }
}

@Singleton
class ReminderData @Inject constructor(
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val overview: ObserveFamilyOverview,
) {
    /**
     * Null arguments are read fresh: the first value the overview flow emits, and the stored
     * reminder settings.
     */
    suspend fun snapshot(prefs: ReminderPrefs? = null, titlesFrom: FamilyOverview? = null): ReminderSnapshot {
        // first() suspends until the overview flow emits once.
        val ov = titlesFrom ?: overview().first()
        val family = db.familyDao()
        val dao = db.reminderDao()
        // Titles map each overview member's id to its display title. A person outside the overview
        // has no entry, so labelOf falls back to the name.
        return ReminderSnapshot(
            persons = family.persons(),
            relationships = family.relationships(),
            titles = ov.members.associate { it.person.id to it.displayTitle },
            phones = family.phones(),
            dates = family.dates(),
            datePrefs = family.reminderPreferences(),
            offsets = family.reminderOffsets(),
            tasks = dao.tasks(),
            contacts = dao.contactLogs(),
            homePlans = dao.homePlans(),
            medications = dao.activeMedications(),
            prefs = prefs ?: settings.reminderPrefs.first(),
            medPrefs = dao.medReminderPrefs(),
        )
    }

    /** A new snapshot whenever a table it reads or the reminder settings change. */
    fun observe(): Flow<ReminderSnapshot> =
        combine(db.invalidationTracker.createFlow(*TABLES), settings.reminderPrefs, overview()) { _, prefs, ov -> snapshot(prefs, ov) }

    private companion object {
        /**
         * These names must match the database's tables. A change to a table left out here brings
         * no new snapshot from observe until something else emits.
         */
        val TABLES = arrayOf(
            "persons", "relationships", "phones", "important_dates", "reminder_preferences", "reminder_offsets",
            "family_tasks", "contact_logs", "home_plans", "medications", "med_reminder_prefs",
        )
    }
}
