/*
 * Declares the Room database. The entity list fixes which tables exist; BackupManager finds that
 * same set through sqlite_master, minus its local tables, when it dumps and wipes. Converters
 * supplies the LocalDate column type, and each abstract accessor returns a Room-generated DAO.
 */
package io.github.ixveren.jiarenxia.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.github.ixveren.jiarenxia.core.model.ContactLog
import io.github.ixveren.jiarenxia.core.model.BabyCelebration
import io.github.ixveren.jiarenxia.core.model.Checklist
import io.github.ixveren.jiarenxia.core.model.ChecklistItem
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.HomePlan
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.MedReminderPref
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PersonAlias
import io.github.ixveren.jiarenxia.core.model.PersonFact
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import io.github.ixveren.jiarenxia.core.model.TapPairing

/**
 * Adding an entity here adds its table to backups and restores with no other change, unless
 * BackupManager lists it as local; the schema is at version 1 and is not exported.
 */
@Database(
    entities = [
        Person::class, PhoneNumber::class, Relationship::class, ImportantDate::class,
        ReminderPreference::class, ReminderOffset::class,
        Medication::class, Pregnancy::class, FamilyTask::class, MedReminderPref::class, BabyCelebration::class,
        Checklist::class, ChecklistItem::class,
        TapPairing::class,
        PersonAlias::class,
        PersonFact::class, CallQuestionEntity::class, ContactLog::class,
        HomePlan::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Registers Converters for every entity and DAO, so LocalDate values are stored as epoch-day
 * numbers.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * BackupManager uses this one for snapshots and merge upserts next to its raw SQL.
     */
    abstract fun familyDao(): FamilyDao
    abstract fun medicationDao(): MedicationDao
    abstract fun pregnancyDao(): PregnancyDao
    abstract fun familyTaskDao(): FamilyTaskDao
    abstract fun tapPairingDao(): TapPairingDao
    abstract fun personAliasDao(): PersonAliasDao
    abstract fun reminderDao(): ReminderDao
    abstract fun personDao(): PersonDao
}
