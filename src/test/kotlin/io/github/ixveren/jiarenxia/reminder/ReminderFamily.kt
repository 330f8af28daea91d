/*
 * A JUnit rule that seeds the app's database file before the activity rule starts. It inserts
 * people, relationships and tasks through the DAOs inside runBlocking, then writes dates, the
 * reminder preference with its offset, and the phone as raw SQL through the open helper. It closes
 * its Room instance at the end. today is fixed when the rule is built, and the screen tests read
 * it from the rule, so their expected dates match the seeded ones.
 */
package io.github.ixveren.jiarenxia.reminder

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The reminder tests' family, written into the app's database file before MainActivity starts (a rule ahead of
 * appRule): 我; 爸爸 with a
 * lunar birthday five days ahead (reminded five days before) and a phone; 奶奶, deceased ten days ago; a task
 * three days overdue and one due in two days.
 */
class ReminderFamily : ExternalResource() {
    /**
     * Read once per rule instance. Every date seeded in before() and every date a test expects is
     * computed from this value.
     */
    val today: LocalDate = LocalDate.now()

    companion object {
        const val PHONE = "13800000000"

        // Each call opens a new Room instance on the same file name the app uses. Main-thread
        // queries are allowed because callers query synchronously from the test thread.
        fun db(): AppDatabase = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java, "jiarenxia.db")
            .allowMainThreadQueries().build()
    }

    override fun before() {
        val db = db()
        val me = Person(name = "张三", gender = Gender.MALE, isSelf = true)
        val dad = Person(name = "张建国", gender = Gender.MALE)
        val grandma = Person(name = "李秀英", gender = Gender.FEMALE, livingStatus = LivingStatus.DECEASED)
        // The lunar month and day five days ahead, by the app's own conversion.
        val (month, day, leap) = listOf(false, true).flatMap { l -> (1..12).flatMap { m -> (1..30).map { Triple(m, it, l) } } }
            .first { (m, d, l) -> LunarCalendar().nextSolar(CalendarType.LUNAR, m, d, l, today) == today.plusDays(5) }
        val died = today.minusDays(10)
        runBlocking {
            // People are written first so the relationships and tasks that follow refer to ids of
            // stored rows.
            listOf(me, dad, grandma).forEach { db.familyDao().upsertPerson(it) }
            db.familyDao().upsertRelationship(Relationship(sourcePersonId = dad.id, targetPersonId = me.id, type = RelationshipType.PARENT))
            db.familyDao().upsertRelationship(Relationship(sourcePersonId = grandma.id, targetPersonId = dad.id, type = RelationshipType.PARENT))
            db.familyTaskDao().upsert(FamilyTask(personId = null, title = "交水费", dueEpochDay = today.minusDays(3).toEpochDay()))
            db.familyTaskDao().upsert(FamilyTask(personId = null, title = "体检", dueEpochDay = today.plusDays(2).toEpochDay()))
        }
        // The remaining rows go in as SQL with explicit string ids, so the chain can be linked by
        // hand: preference 'p' points at date 'b', and offset 'o' points at 'p' with five days.
        val sql = db.openHelper.writableDatabase
        val date = "INSERT INTO important_dates (id, personId, type, year, month, day, calendarType, isLeapMonth) VALUES (?,?,?,?,?,?,?,?)"
        // The birthday carries 1960 as its year and the found lunar month and day. The leap flag
        // is stored as 1 or 0.
        sql.execSQL(date, arrayOf("b", dad.id, "BIRTHDAY", 1960, month, day, "LUNAR", if (leap) 1 else 0))
        // The death date is stored as a solar date, ten days before today.
        sql.execSQL(date, arrayOf("d", grandma.id, "DEATH_ANNIVERSARY", died.year, died.monthValue, died.dayOfMonth, "SOLAR", 0))
        sql.execSQL("INSERT INTO reminder_preferences (id, importantDateId, enabled) VALUES ('p', 'b', 1)")
        sql.execSQL("INSERT INTO reminder_offsets (id, reminderPreferenceId, daysBefore) VALUES ('o', 'p', 5)")
        sql.execSQL("INSERT INTO phones (id, personId, number, isPrimary) VALUES (?,?,?,1)", arrayOf("t", dad.id, PHONE))
        // The connection is closed once all rows are written. The app then opens the same file on
        // its own.
        db.close()
    }
}

