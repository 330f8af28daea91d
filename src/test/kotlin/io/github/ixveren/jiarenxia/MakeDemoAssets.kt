package io.github.ixveren.jiarenxia

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.data.backup.BackupJson
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One-off: writes the demo families into src/main/assets through the app's own export. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class MakeDemoAssets {
    // name gender(M/F) lunar-birthday(yyyy-m-d); the first line is 我
    private val groom = """
        朱棣 M 1360-4-17
        朱五四 M 1281-3-6
        陈氏 F 1286-5-12
        马公 M 1300-2-2
        郑媪 F 1304-8-9
        朱元璋 M 1328-9-18
        马皇后 F 1332-7-18
        朱兴隆 M 1312-6-1
        朱兴盛 M 1316-10-3
        朱佛女 F 1320-1-25
        徐达 M 1332-2-9
        谢氏 F 1335-6-20
        徐皇后 F 1362-7-11
        朱标 M 1355-9-9
        常氏 F 1355-4-4
        朱樉 M 1356-11-28
        朱棡 M 1358-12-18
        朱橚 M 1361-7-8
        朱桢 M 1364-3-19
        朱榑 M 1364-5-3
        朱檀 M 1370-3-16
        朱椿 M 1371-2-4
        朱柏 M 1371-9-12
        朱桂 M 1374-8-25
        朱权 M 1378-5-2
        临安公主 F 1360-9-1
        宁国公主 F 1364-1-14
        崇宁公主 F 1366-6-6
        安庆公主 F 1368-10-10
        汝宁公主 F 1370-4-22
        徐辉祖 M 1368-1-19
        徐增寿 M 1370-8-14
        徐膺绪 M 1372-3-27
        徐妙锦 F 1375-11-2
        朱高炽 M 1378-7-16
        张皇后 F 1379-2-13
        朱高煦 M 1380-12-12
        韦妃 F 1382-5-8
        朱高燧 M 1383-12-19
        永安公主 F 1377-3-3
        袁容 M 1373-6-15
        永平公主 F 1379-9-9
        李让 M 1375-4-21
        安成公主 F 1384-1-7
        宋琥 M 1381-10-16
        咸宁公主 F 1385-8-8
        宋瑛 M 1383-2-26
        朱允炆 M 1377-11-5
        朱允熥 M 1378-12-1
        朱瞻基 M 1399-2-9
        孙皇后 F 1399-5-24
        朱瞻埈 M 1401-6-9
        朱瞻墉 M 1406-1-13
        朱瞻垍 M 1409-4-28
        嘉兴公主 F 1409-10-30
        庆都公主 F 1410-7-2
        朱瞻壑 M 1403-9-15
        朱瞻圻 M 1405-3-11
        朱瞻埏 M 1407-8-20
        朱祁镇 M 1427-11-11
        钱皇后 F 1426-3-18
        朱祁钰 M 1428-8-3
        汪皇后 F 1427-12-6
        常德公主 F 1430-6-26
        朱见深 M 1447-11-2
    """
    private val groomRelations = """
        朱五四 陈氏 = 朱元璋 朱兴隆 朱兴盛 朱佛女
        马公 郑媪 = 马皇后
        朱元璋 马皇后 = 朱标 朱樉 朱棡 朱棣 朱橚 朱桢 朱榑 朱檀 朱椿 朱柏 朱桂 朱权 临安公主 宁国公主 崇宁公主 安庆公主 汝宁公主
        徐达 谢氏 = 徐皇后 徐辉祖 徐增寿 徐膺绪 徐妙锦
        朱棣 徐皇后 = 朱高炽 朱高煦 朱高燧 永安公主 永平公主 安成公主 咸宁公主
        朱标 常氏 = 朱允炆 朱允熥
        朱高炽 张皇后 = 朱瞻基 朱瞻埈 朱瞻墉 朱瞻垍 嘉兴公主 庆都公主
        朱高煦 韦妃 = 朱瞻壑 朱瞻圻
        朱高燧 = 朱瞻埏
        朱瞻基 孙皇后 = 朱祁镇 朱祁钰 常德公主
        朱祁镇 钱皇后 = 朱见深
        永安公主 袁容
        永平公主 李让
        安成公主 宋琥
        咸宁公主 宋瑛
        朱祁钰 汪皇后
    """
    private val bride = """
        徐皇后 F 1362-7-11
        徐达 M 1332-2-9
        谢氏 F 1335-6-20
        徐辉祖 M 1368-1-19
        徐增寿 M 1370-8-14
        徐膺绪 M 1372-3-27
        徐妙锦 F 1375-11-2
        徐钦 M 1391-5-5
        徐景昌 M 1393-9-21
    """
    private val brideRelations = """
        徐达 谢氏 = 徐皇后 徐辉祖 徐增寿 徐膺绪 徐妙锦
        徐辉祖 = 徐钦
        徐增寿 = 徐景昌
    """

    @Test
    fun write() {
        export(groom, groomRelations, "demo_groom_zhudi.jrxb")
        export(bride, brideRelations, "demo_bride_xu.jrxb")
    }

    /** "父 母 = 子女…" gives parents, a line of two names a couple (parents of children are couples too). */
    private fun export(people: String, relations: String, asset: String) = runBlocking {
        val context = ApplicationProvider.getApplicationContext<App>()
        val start = System.currentTimeMillis()
        val persons = people.trimIndent().lines().mapIndexed { i, line ->
            val (name, g) = line.split(' ')
            Person(name = name, gender = if (g == "M") Gender.MALE else Gender.FEMALE, isSelf = i == 0, createdAt = start + i)
        }
        val byName = persons.associateBy { it.name }
        val dates = people.trimIndent().lines().map { line ->
            val (name, _, d) = line.split(' ')
            val (y, m, day) = d.split('-').map(String::toInt)
            ImportantDate(personId = byName.getValue(name).id, type = ImportantDateType.BIRTHDAY, year = y, month = m,
                day = day, calendarType = CalendarType.LUNAR)
        }
        val rels = relations.trimIndent().lines().flatMap { line ->
            val parents = line.substringBefore('=').trim().split(' ').map { byName.getValue(it).id }
            val children = if ('=' in line) line.substringAfter('=').trim().split(' ').map { byName.getValue(it).id } else emptyList()
            val couple = if (parents.size == 2) listOf(Relationship(sourcePersonId = parents[0], targetPersonId = parents[1], type = RelationshipType.SPOUSE)) else emptyList()
            couple + parents.flatMap { p -> children.map { c -> Relationship(sourcePersonId = p, targetPersonId = c, type = RelationshipType.PARENT) } }
        }
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val manager = BackupManager(context, db)
        val zip = BackupJson.writeZip(persons = persons, relationships = rels, importantDates = dates, mediaFiles = emptyMap(),
            exportedAt = start, appVersionName = BuildConfig.VERSION_NAME, kind = BackupJson.KIND_BACKUP, sharedByPersonId = null)
        manager.restore(BackupJson.parsePlan(zip))
        val summary = manager.export(File("src/main/assets/$asset").outputStream(), "test1234".toCharArray())
        println("$asset: $summary")
        db.close()
    }
}
