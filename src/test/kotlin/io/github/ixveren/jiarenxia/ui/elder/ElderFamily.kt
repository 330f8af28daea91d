/*
 * Seeds the app's Room database before each test, so MainActivity reads a fixed family on launch.
 * The rule's before hook calls write. write opens the database by file name and upserts the two
 * persons with the father's phone, parent link and birthday. It then adds one overdue task and one
 * medication inside runBlocking, and closes the database. Tests read today, me, dad and PHONE to
 * match what the screens show and what the dial intent carries.
 */
package io.github.ixveren.jiarenxia.ui.elder

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Written into the app's database before MainActivity starts (a rule ahead of appRule): 我 (张三) with
 * 降压药 at 08:00 and 20:00; 父亲 张建国, born today, with a primary phone; 交水费, two days overdue.
 */
class ElderFamily : ExternalResource() {
    /**
     * Read once, when the rule is built; the birthday's month and day, the task's due day and the
     * medication's start are all derived from it.
     */
    val today: LocalDate = LocalDate.now()
    val me = Person(name = "张三", gender = Gender.MALE, isSelf = true)
    val dad = Person(name = "张建国", gender = Gender.MALE)

    override fun before() = write()

    fun write() {
        // This opens the same database file the doc comment says the app reads, so the rule must
        // run before appRule launches the activity.
        val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java, "jiarenxia.db").build()
        runBlocking {
            val family = db.familyDao()
            // Source is the parent: dad PARENT me makes 张建国 the father of 张三. The birth year is
            // fixed, but month and day come from today, so the birthday falls today.
            family.upsertAll(
                persons = listOf(me, dad),
                phones = listOf(PhoneNumber(personId = dad.id, number = PHONE, isPrimary = true)),
                relationships = listOf(Relationship(sourcePersonId = dad.id, targetPersonId = me.id, type = RelationshipType.PARENT)),
                dates = listOf(ImportantDate(personId = dad.id, type = ImportantDateType.BIRTHDAY, year = 1960, month = today.monthValue, day = today.dayOfMonth)),
                prefs = emptyList(),
                offsets = emptyList(),
            )
            // A null personId leaves the task tied to nobody. The due day is two epoch days back;
            // for example, epoch day 20000 gives 19998.
            db.familyTaskDao().upsert(FamilyTask(personId = null, title = "交水费", dueEpochDay = today.minusDays(2).toEpochDay()))
            // Times are minutes after midnight: 480 = 8×60 is 08:00 and 1200 = 20×60 is 20:00. The
            // start ten days back makes the course already running today.
            db.medicationDao().upsert(
                Medication(personId = me.id, name = "降压药", times = listOf(480, 1200), startEpochDay = today.minusDays(10).toEpochDay()),
            )
        }
        // Reached only after runBlocking returns, so every write has finished before the database
        // is closed.
        db.close()
    }

    companion object {
        const val PHONE = "13800000000"
    }
}
