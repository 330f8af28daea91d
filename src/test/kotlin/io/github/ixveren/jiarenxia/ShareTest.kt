/*
 * Robolectric UI tests of sharing part of a family and receiving it. They cover picking who goes
 * into a share file, merging a received share into another family, and opening files through a
 * VIEW intent. family writes a household straight into a fresh database and returns a
 * BackupManager over it. restore exports that to an encrypted file and brings it into the app
 * through the picker or view, so each test starts on home with a real family. share builds the
 * sharer's file from the same household minus his wife.
 */
package io.github.ixveren.jiarenxia

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.data.backup.BackupCrypto
import io.github.ixveren.jiarenxia.data.backup.BackupJson
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.exportShareBackup
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h1600dp")
class ShareTest {
    @get:Rule val app = appRule()

    /**
     * A family in a fresh database: [me] with parents 张国 (with a note) and 王芳 (born in [motherMonth]),
     * then [others] by name and role: 'F' my father's father, 'S' my spouse.
     */
    private fun family(me: Person, motherMonth: Int, vararg others: Pair<String, Char>): BackupManager = runBlocking {
        // The database is in-memory and written straight through the DAO; the returned manager
        // keeps it for export.
        val db = Room.inMemoryDatabaseBuilder(app.activity, AppDatabase::class.java).build()
        val dao = db.familyDao()
        val father = Person(name = "张国", gender = Gender.MALE, note = "私下的备注")
        val mother = Person(name = "王芳", gender = Gender.FEMALE)
        // rel is a plain local function, so it blocks on the suspending upsert itself.
        fun rel(a: Person, b: Person, t: RelationshipType) =
            runBlocking { dao.upsertRelationship(Relationship(sourcePersonId = a.id, targetPersonId = b.id, type = t)) }
        listOf(me, father, mother).forEach { dao.upsertPerson(it) }
        rel(father, me, RelationshipType.PARENT)
        rel(mother, me, RelationshipType.PARENT)
        rel(father, mother, RelationshipType.SPOUSE)
        val birthday = ImportantDate(personId = mother.id, type = ImportantDateType.BIRTHDAY, year = 1960, month = motherMonth, day = 1)
        // The birthday goes in the fourth list; the other lists stay empty.
        dao.upsertAll(emptyList(), emptyList(), emptyList(), listOf(birthday), emptyList(), emptyList())
        others.forEach { (name, role) ->
            val p = Person(name = name, gender = if (role == 'S' && me.gender == Gender.MALE) Gender.FEMALE else Gender.MALE)
            dao.upsertPerson(p)
            // Any role other than 'F' is made the self's spouse.
            if (role == 'F') rel(p, father, RelationshipType.PARENT) else rel(me, p, RelationshipType.SPOUSE)
        }
        BackupManager(app.activity, db)
    }

    /** 张伟's share of his family without his wife 李娜. */
    private fun share(): File = File(app.activity.cacheDir, "share.jrxb").also { share ->
        val sharer = Person(name = "张伟", gender = Gender.MALE, isSelf = true)
        family(sharer, 3, "张山" to 'F', "李娜" to 'S').also { m ->
            val ids = runBlocking { m.db.familyDao().persons() }.filter { it.name != "李娜" }.map { it.id }.toSet()
            // The sharer's own id goes with the chosen ids, so the file names who shared it.
            runBlocking { exportShareBackup(m, ids, sharer.id, share.outputStream(), "secret1".toCharArray()) }
            m.db.close()
        }
    }

    /**
     * Restores [manager]'s family into the fresh app through the welcome page's 选择文件, or by another
     * app opening the file ([viewed]); home follows.
     */
    private fun restore(manager: BackupManager, selfName: String, viewed: Boolean = false) {
        val file = File(app.activity.cacheDir, "family.jrxb")
        runBlocking { manager.export(file.outputStream(), "secret1".toCharArray(), 10_000) }
        // The database is closed once its file is written; the app restores from the file, not
        // from the database.
        manager.db.close()
        if (viewed) view(file) else {
            app.waitForText("选择文件")
            app.onNodeWithText("选择文件").performClick()
            app.answerPicker(file)
        }
        enterPassword("secret1")
        app.waitForText("确认数据恢复", timeoutMs = SLOW)
        app.onNodeWithText("恢复").performClick()
        // Home shows the self's name once the restore is done.
        app.waitForText(selfName, timeoutMs = SLOW)
    }

    /**
     * Holds the activity launched by view, which the next call to view closes.
     */
    private var viewing: ActivityScenario<MainActivity>? = null

    /** MainActivity started again by another app opening [file] (微信 → 用其他应用打开), which offers this app. */
    private fun view(file: File) {
        val context = ApplicationProvider.getApplicationContext<App>()
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream")
        // The manifest must offer MainActivity for this VIEW intent of a binary file.
        assertTrue(context.packageManager.queryIntentActivities(intent, 0).any { it.activityInfo.name == MainActivity::class.java.name })
        (viewing ?: app.activityRule.scenario).close()
        viewing = ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))
    }

    private fun enterPassword(pw: String) {
        app.waitForText("输入文件密码")
        app.onNodeWithText("密码").performTextReplacement(pw)
        app.onNodeWithText("确定").performClick()
    }

    private fun click(text: String) {
        app.waitForText(text, timeoutMs = SLOW)
        // Clicks the first match when the text shows more than once.
        app.onAllNodesWithText(text)[0].performClick()
    }

    /** Clicks the check box or radio button on the row of [text]. */
    private fun tick(text: String) {
        app.waitForText(text, timeoutMs = SLOW)
        // The label and its check box or radio are separate nodes, so the control whose centre is
        // nearest the text's vertical centre counts as that row's control.
        val y = app.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
        val box = app.onAllNodes(isToggleable() or isSelectable()).fetchSemanticsNodes()
            .minBy { abs(it.boundsInRoot.center.y - y) }
        val row = SemanticsMatcher("row of $text") { it.id == box.id }
        app.onNode(row).performClick() // 确认合并 right after: it waits for the plan of this tick
    }

    @Test
    fun weddingWordsAndTheShareOfTheChosenPeopleWithoutNotes() {
        // The sharer's own family, wife included, is restored so the share can be made in the app.
        restore(family(Person(name = "张伟", gender = Gender.MALE, isSelf = true), 3, "张山" to 'F', "李娜" to 'S'), "张伟")
        click("我的")
        app.waitForText("帮助与关于")
        click("共享与连接")
        click("祝福语")
        click("自定义")
        app.onNodeWithText("左词").performTextReplacement("相守")
        app.onNodeWithText("右词").performTextReplacement("一生")
        click("保存")
        app.waitForText("相守一生")
        click("分享给家人")
        click("父系")
        click("王芳（母亲）")
        // The paternal side plus the mother gives four people: the self, both parents and the
        // grandfather, without the wife.
        click("生成共享文件（4 人）")
        app.onNodeWithText("密码").performTextReplacement("secret1")
        app.onNodeWithText("再输入一次").performTextReplacement("secret1")
        app.onNodeWithText("创建备份").performClick()
        val file = File(app.activity.cacheDir, "share.jrxb")
        app.answerPicker(file)
        app.waitUntil(SLOW) { app.waitForIdle(); ShadowToast.getTextOfLatestToast() == "已生成共享文件（4 位家人）" }
        val plan = BackupJson.parsePlan(BackupCrypto.decrypt(file.readBytes(), "secret1".toCharArray()))
        assertEquals(setOf("张伟", "张国", "王芳", "张山"), plan.persons.map { it.name }.toSet())
        // Notes are left out, so the father's note does not travel.
        assertEquals(listOf(null), plan.persons.map { it.note }.distinct())
        // The four relationships are father to self, mother to self, father to mother, and
        // grandfather to father.
        assertEquals(4, plan.relationships.size)
    }

    @Test
    fun shareMergesIntoAnotherFamilyAndMapsTheSamePeopleAgain() {
        val share = share()
        // The receiving family has parents with the same names, the mother born in May instead of
        // March, and a husband.
        restore(family(Person(name = "张丽", gender = Gender.FEMALE, isSelf = true), 5, "赵强" to 'S'), "张丽")
        fun receive() {
            click("我的")
            app.waitForText("帮助与关于")
            click("共享与连接")
            click("接收家人分享")
            app.answerPicker(share)
        }
        receive()
        enterPassword("wrong12")
        app.waitUntil(SLOW) { app.waitForIdle(); ShadowToast.getTextOfLatestToast() == "密码不对，请重新输入" }
        enterPassword("secret1")
        // A new person (张伟, listed first) picked by hand as 赵强 stays listed, and 撤销 gives "是我家的？" back.
        app.waitForText("是我家的？", timeoutMs = SLOW)
        // Counts how many new people are asking to be mapped before one is mapped and then undone.
        val asks = app.onAllNodesWithText("是我家的？").fetchSemanticsNodes().size
        click("是我家的？")
        app.waitForText("是我家的哪一位？")
        app.onAllNodesWithText("赵强", substring = true)[0].performClick()
        click("已认作 赵强（撤销）")
        // Undoing the mapping gives the same count of asks back.
        app.waitUntil(SLOW) { app.onAllNodesWithText("是我家的？").fetchSemanticsNodes().size == asks }
        tick("资料里的「张国」就是你家的「张国」？")
        tick("资料里的「王芳」就是你家的「王芳」？")
        // The mother's birthday conflicts (May here against March in the share), and the sharer's
        // date is taken.
        tick("用对方的：1960年3月1日")
        click("确认合并")
        // The share's grandfather, attached to the mapped father, shows with a grandfather title
        // on home.
        app.waitForText("爷爷", timeoutMs = SLOW)
        app.onNodeWithText("张伟").assertExists()

        receive()
        enterPassword("secret1")
        // The same share received again brings nothing new.
        app.waitForText("没有新内容", timeoutMs = SLOW)
    }

    @Test
    fun shareAndBackupFilesOpenedFromAnotherAppOnWelcomeAndWithAFamily() {
        val share = share()
        // This restore comes through a VIEW intent on the welcome page.
        restore(family(Person(name = "张丽", gender = Gender.FEMALE, isSelf = true), 5), "张丽", viewed = true)
        view(share)
        enterPassword("secret1")
        app.waitForText("来自 张伟 的家人资料", timeoutMs = SLOW)
        // With a family present, the share opens the merge preview, which lists new people.
        app.onNodeWithText("新增家人").assertExists()
    }
}
