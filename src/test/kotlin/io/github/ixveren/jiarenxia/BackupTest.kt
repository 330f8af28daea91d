package io.github.ixveren.jiarenxia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Key derivation takes seconds on a loaded machine. */
const val SLOW = 60_000L

/** Answers the system file picker the app just opened with [file]. */
fun AppRule.answerPicker(file: File) {
    waitForIdle()
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class BackupTest {
    @get:Rule val app = appRule()

    @Test
    fun freshInstallRestoresABackupAfterAWrongPassword() {
        val file = File(app.activity.cacheDir, "family.jrxb")
        runBlocking {
            val db = Room.inMemoryDatabaseBuilder(app.activity, AppDatabase::class.java).build()
            val self = Person(name = "张三", gender = Gender.MALE, isSelf = true)
            val father = Person(name = "张父", gender = Gender.MALE)
            db.familyDao().upsertPerson(self)
            db.familyDao().upsertPerson(father)
            db.familyDao().upsertRelationship(Relationship(sourcePersonId = father.id, targetPersonId = self.id, type = RelationshipType.PARENT))
            BackupManager(app.activity, db).export(file.outputStream(), "secret1".toCharArray())
            db.close()
        }
        app.waitForText("选择文件")
        app.onNodeWithText("选择文件").performClick()
        app.answerPicker(file)
        enterPassword("secret2")
        app.waitUntil(SLOW) { app.waitForIdle(); ShadowToast.getTextOfLatestToast() == "密码不对，请重新输入" }
        enterPassword("secret1")
        app.waitForText("确认数据恢复", timeoutMs = SLOW)
        app.onNodeWithText("恢复").performClick()
        app.waitForText("张父", timeoutMs = SLOW)
        app.onNodeWithText("张三").assertExists()
    }

    private fun enterPassword(pw: String) {
        app.waitForText("输入文件密码")
        app.onNodeWithText("密码").performTextReplacement(pw)
        app.onNodeWithText("确定").performClick()
    }
}
