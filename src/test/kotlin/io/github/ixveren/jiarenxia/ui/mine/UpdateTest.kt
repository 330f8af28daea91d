/*
 * Exercises update checking against UpdateStub, a rule at order 0 ahead of appRule. Most tests
 * first dismiss the prompt raised by the launch check and open 我的. They then switch network
 * checking off and on, so that a fresh check runs. One test points the manifest URL at a different
 * query through a system property, to change the sha256 it offers. Results are read from the
 * started install intent, the file in the cache, the latest toast, and the settings and prompt
 * flow of the activity's UpdateChecker.
 */
package io.github.ixveren.jiarenxia.ui.mine

import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.UpdateStub
import io.github.ixveren.jiarenxia.appRule
import io.github.ixveren.jiarenxia.data.update.UpdateChecker
import io.github.ixveren.jiarenxia.openMine
import io.github.ixveren.jiarenxia.waitForText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Update checks against the stand-in server, which offers 2.4.6 (64) to this 2.4.5 (63). */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class UpdateTest {
    @get:Rule(order = 0) val stub = UpdateStub()
    @get:Rule(order = 1) val app = appRule()

    /**
     * As a getter it is evaluated on each access, against the current activity's cache directory;
     * the name carries the offered version.
     */
    private val apkFile get() = File(app.activity.cacheDir, "updates/jiarenxia-2.4.6.apk")

    /** The start's own check prompts (checking is on by default in this beta build): later, then 我的. */
    private fun laterThenOpenMine() {
        // The launch check's prompt must be dismissed before 我的 can be opened.
        app.waitForText("稍后")
        app.onNodeWithText("稍后").performClick()
        app.openMine()
    }

    /** Switches checking off at once, then on again through the consent dialog. */
    private fun switchOnAgain() {
        val row = app.onNodeWithText("联网检查更新")
        // Waits until the row is on, so that the first click turns it off rather than on.
        app.waitUntil(timeoutMillis = 30_000) { runCatching { row.assertIsOn() }.isSuccess }
        row.performClick()
        app.waitUntil(timeoutMillis = 30_000) { runCatching { row.assertIsOff() }.isSuccess }
        row.performClick()
        // Confirming consent runs the check at once.
        app.onNodeWithText("开启并检查已发布版本").performClick()
    }

    @Test
    fun switchOnFindsNewVersionDownloadsItAndSendsInstallIntent() {
        laterThenOpenMine()
        switchOnAgain()
        app.waitForText("下载更新")
        app.onNodeWithText("下载更新").performClick()
        app.waitForText("安装包已下载")
        app.onNodeWithText("安装").performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The data URI's authority must be the app's updates authority rather than a file path.
        assertEquals("io.github.ixveren.jiarenxia.updates", intent.data!!.authority)
        // The stored bytes must equal those the stub served.
        assertArrayEquals(stub.apk, apkFile.readBytes())
    }

    @Test
    fun badSha256IsRefused() {
        laterThenOpenMine()
        // A value that is not a 64-character hash fails the manifest's format check, shown as
        // 版本清单格式不对.
        System.setProperty(UpdateChecker.MANIFEST_URL_PROPERTY, stub.manifestUrl + "?sha256=bad")
        switchOnAgain()
        app.waitForText("版本清单格式不对")
        app.onNodeWithText("知道了").performClick()

        // A 64-character value passes the format check, so the failure moves to verification after
        // download.
        System.setProperty(UpdateChecker.MANIFEST_URL_PROPERTY, stub.manifestUrl + "?sha256=" + "0".repeat(64))
        switchOnAgain()
        app.waitForText("下载更新")
        app.onNodeWithText("下载更新").performClick()
        // Polls, idling each time, until some toast exists, then checks its text and that the file
        // was removed.
        app.waitUntil(timeoutMillis = 30_000) { app.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("安装包校验不通过，已删除，请重新下载", ShadowToast.getTextOfLatestToast())
        assertFalse(apkFile.exists())
    }

    @Test
    fun skippedVersionKeepsNextAutoCheckQuiet() {
        // This test answers the launch prompt directly, without going to 我的 first.
        app.waitForText("跳过此版本")
        val settings = app.activity.settings
        val checker = app.activity.updateChecker
        app.onNodeWithText("跳过此版本").performClick()
        // Idling first in each round lets the main looper run the view model's write.
        app.waitUntil(timeoutMillis = 30_000) { app.waitForIdle(); runBlocking { settings.updateSkippedCode.first() } == 64 }
        runBlocking {
            // Resetting the last check time to 0 makes autoCheckIfDue treat a check as due; a
            // nonzero value afterwards proves it ran.
            settings.setUpdateLastCheckAt(0)
            checker.autoCheckIfDue()
            assertNotEquals(0L, settings.updateLastCheckAt.first())
        }
        // With the offered code skipped, the check emits no prompt.
        assertTrue(checker.updatePrompt.replayCache.isEmpty())
        app.onNodeWithText("跳过此版本").assertDoesNotExist()
    }
}
