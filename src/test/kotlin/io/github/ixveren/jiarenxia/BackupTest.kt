/*
 * Robolectric UI tests of the data page: encrypted backup and restore, clearing all data, quick
 * save and load, and the heart preview. Each test starts on a fresh app's welcome page. familyFile
 * builds an encrypted two-person file with the app's own export, and restoreFromWelcome feeds it
 * through the file picker. Steps wait for texts or toasts instead of fixed delays, with SLOW
 * covering password key derivation.
 */
package io.github.ixveren.jiarenxia

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Key derivation takes seconds on a loaded machine. */
const val SLOW = 60_000L

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h1600dp") // the data page on one screen
class BackupTest {
    @get:Rule val app = appRule()

    @Test
    fun backupClearAllAndRestoreFromWelcome() {
        // Starts from the file made by familyFile, whose password is secret1; home then shows the
        // father's title.
        restoreFromWelcome(familyFile(), "secret1")
        app.waitForText("父亲", timeoutMs = SLOW)
        openDataPage()
        tap("备份到文件")
        app.waitForText("再输入一次")
        // A new backup takes its password twice. Creating it then opens the system save picker,
        // which answerPicker fills with a cache file.
        app.onNodeWithText("密码").performTextInput("secret9")
        app.onNodeWithText("再输入一次").performTextInput("secret9")
        app.onNodeWithText("创建备份").performClick()
        val file = File(app.activity.cacheDir, "mine.jrxb")
        app.answerPicker(file)
        // The two people are the self and the father restored above.
        waitForToast("已备份 2 位家人")
        tap("清空所有数据")
        app.onNodeWithText("继续").performClick()
        app.onNode(hasSetTextAction()).performTextInput("清空")
        // The typed field also holds the word, so the matcher excludes nodes that accept text in
        // order to reach the confirm button alone.
        app.onNode(hasText("清空") and !hasSetTextAction()).performClick()
        // After the clear the app is back on welcome. The wrong first password checks the retry
        // toast before the real one opens the file.
        restoreFromWelcome(file, "wrong99", "secret9")
        app.waitForText("父亲", timeoutMs = SLOW)
        app.onNodeWithText("张父").assertExists()
    }

    @Test
    fun notMeThenCancelOnAFreshPhoneGoesBackToWelcome() {
        // Declining to be the file's self person turns the restore into a family-share import.
        // Cancelling it on an empty app leads back to welcome.
        restoreFromWelcome(familyFile(), "secret1", answer = "我不是张三，按家人共享导入")
        app.waitForText("来自 家人 的家人资料", timeoutMs = SLOW)
        app.onNodeWithText("取消").performClick()
        app.waitForText("新建家庭")
        app.onNodeWithText("选择文件").assertExists()
    }

    @Test
    fun quickSnapshotComesBackAfterTheDemoFamily() {
        app.openMine()
        app.onNodeWithText("数据管理").performClick()
        tap("快速存档")
        // Only the self exists at this point, hence one person in the snapshot.
        waitForToast("已存档（1 人）")
        tap("导入演示家庭")
        app.waitForText("导入")
        app.onNodeWithText("导入").performClick()
        waitForToast("已导入演示家庭")
        backHome()
        app.waitForText("朱棣")
        openDataPage()
        tap("快速读档")
        // The snapshot is listed under the self's name.
        app.waitForText("我：张三", substring = true)
        app.onNodeWithText("我：张三", substring = true).performClick()
        app.waitForText("覆盖并读档")
        app.onNodeWithText("覆盖并读档").performClick()
        // Waits for the overwrite dialog to close before leaving the page.
        app.waitUntil(SLOW) { app.onAllNodes(hasText("覆盖并读档")).fetchSemanticsNodes().isEmpty() }
        backHome()
        app.waitForText("张三")
        app.onNodeWithText("朱棣").assertDoesNotExist()
    }

    @Test
    fun heartPreviewRowOpensTheCeremonyOnItsHalf() {
        app.openMine()
        app.onNodeWithText("数据管理").performClick()
        tap("预览半颗心（左）")
        app.waitForText("李雪 ♥ 杨明") // the left half is the wife's phone's
        app.onNodeWithText("换半边").performClick()
        app.waitForText("杨明 ♥ 李雪")
    }

    /** 张三 and his father with a birthday, as a backup file made by the app's own export. */
    private fun familyFile(): File = File(app.activity.cacheDir, "family.jrxb").also { file ->
        runBlocking {
            // Uses a separate in-memory database, so building the file leaves the app's own data
            // untouched.
            val db = Room.inMemoryDatabaseBuilder(app.activity, AppDatabase::class.java).build()
            val self = Person(name = "张三", gender = Gender.MALE, isSelf = true)
            val father = Person(name = "张父", gender = Gender.MALE)
            val zip = BackupJson.writeZip(
                persons = listOf(self, father),
                relationships = listOf(Relationship(sourcePersonId = father.id, targetPersonId = self.id, type = RelationshipType.PARENT)),
                importantDates = listOf(ImportantDate(personId = father.id, type = ImportantDateType.BIRTHDAY, year = 1960, month = 3, day = 8)),
                mediaFiles = emptyMap(), exportedAt = 0, appVersionName = "", kind = BackupJson.KIND_BACKUP, sharedByPersonId = null,
            )
            // Restores the plan into that database and exports it encrypted with secret1, so the
            // file has the app's real backup format.
            BackupManager(app.activity, db).run { restore(BackupJson.parsePlan(zip)); export(file.outputStream(), "secret1".toCharArray()) }
            db.close()
        }
    }

    /** From Welcome: picks [file], tries each password in turn, and confirms the restore (or taps [answer]). */
    private fun restoreFromWelcome(file: File, vararg passwords: String, answer: String = "恢复") {
        app.waitForText("选择文件")
        app.onNodeWithText("选择文件").performClick()
        app.answerPicker(file)
        passwords.forEachIndexed { i, pw ->
            app.waitForText("输入文件密码", timeoutMs = SLOW)
            app.onNodeWithText("密码").performTextReplacement(pw)
            app.onNodeWithText("确定").performClick()
            // Only passwords before the last expect the wrong-password toast; the last one must
            // open the file.
            if (i < passwords.lastIndex) waitForToast("密码不对，请重新输入")
        }
        // The summary must match familyFile's content (two people, one relationship, one
        // birthday), so any file restored here needs that same content.
        app.waitForText("包含 2 位家人、1 条关系、1 个生日", substring = true, timeoutMs = SLOW)
        app.onNodeWithText(answer).performClick()
    }

    private fun openDataPage() {
        app.onNodeWithText("我的").performClick()
        app.waitForText("数据管理")
        app.onNodeWithText("数据管理").performClick()
    }

    private fun tap(text: String) {
        app.waitForText(text)
        app.onNodeWithText(text).performClick()
    }

    /** Back from the data page to home through the top bars' back buttons. */
    private fun backHome() {
        // The first back leaves the data page for 我的, where 帮助与关于 shows; the second back returns
        // home.
        app.onNodeWithContentDescription("返回").performClick()
        app.waitForText("帮助与关于")
        app.onNodeWithContentDescription("返回").performClick()
        app.waitForText("添加家人")
    }

    private fun waitForToast(text: String) =
        app.waitUntil(SLOW) { app.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }
}
