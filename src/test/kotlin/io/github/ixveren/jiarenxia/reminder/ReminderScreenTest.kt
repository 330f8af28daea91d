/*
 * Robolectric UI tests that start the app through appRule on the data ReminderFamily writes. Rule
 * order 0 seeds the database before the app rule at order 1 starts. Most tests pass through
 * onboarding with open(), then act on the reminder timeline and its settings. They check the
 * effects through Robolectric shadows: the started intents, the written document, scheduled
 * alarms, posted notifications, or rows read back from the database file.
 */
package io.github.ixveren.jiarenxia.reminder

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.appRule
import io.github.ixveren.jiarenxia.waitForText
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The reminder page and its settings, from MainActivity: home → 提醒. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class ReminderScreenTest {
    @get:Rule(order = 0) val family = ReminderFamily()
    @get:Rule(order = 1) val ui = appRule()
    /**
     * A getter, so each use fetches the application context at that moment.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val today get() = family.today

    /**
     * Returns once the birthday row's label is visible, which means the timeline has loaded.
     */
    private fun open() {
        ui.waitForText("完成") // the add-family step of onboarding comes first
        ui.onNodeWithText("完成").performClick()
        ui.waitForText("张建国")
        ui.onNodeWithText("提醒").performClick()
        ui.waitForText("生日（农历）", substring = true)
    }

    /**
     * The top edge of the one node containing the text, in root coordinates. It fails when no node
     * or several nodes match.
     */
    private fun top(text: String) = ui.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top

    @Test
    @Config(qualifiers = "h1400dp")
    fun timelineListsOverdueFirstThenByDate() {
        open()
        val tops = listOf("交水费", "体检", "生日（农历）", "三七").map(::top)
        assertEquals(tops.sorted(), tops)
        ui.onNodeWithText("逾期 3 天").assertExists()
    }

    @Test
    fun newTaskIsListedUntilMarkedDone() {
        open()
        ui.onNodeWithText("新建事项").performClick()
        ui.onNodeWithText("要办的事").performTextInput("买药")
        ui.onNodeWithText("保存").performClick()
        ui.waitForText("买药")
        // Rows by date: 交水费 (overdue), 买药 (today), 体检.
        ui.onAllNodesWithContentDescription("标记已办")[1].performClick()
        // Waits up to 30 s for the completed row to leave the timeline.
        ui.waitUntil(30_000) { ui.onAllNodesWithText("买药").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun contactAndVisitAreLoggedAndCountAsLastVisit() {
        open()
        ui.onNodeWithText("记一次").performClick()
        ui.onNodeWithText("备注（可空）").performTextInput("聊了身体")
        ui.onNodeWithText("保存").performClick()
        ui.onNodeWithText("回家了").performClick()
        ui.onNodeWithText("提醒").performClick()
        ui.waitForText("上坟的日子与家人")
        ui.onAllNodesWithText("回家看看").onLast().performSemanticsAction(SemanticsActions.OnClick) // below the fold
        ui.waitForText("添加一个家")
        ui.onNodeWithText("添加一个家").performClick()
        ui.onNodeWithText("下一步").performClick() // 爸爸 comes preselected
        ui.onNodeWithText("确定").performClick()
        ui.waitForText("（0 天前）", substring = true)
        ReminderFamily.db().query("SELECT * FROM contact_logs WHERE note = ?", arrayOf("聊了身体")).use { assertEquals(1, it.count) }
    }

    @Test
    fun blessingOpensTheSmsComposer() {
        open()
        ui.onNodeWithContentDescription("发祝福").performClick()
        ui.onNodeWithText("发短信").performClick()
        // The intent the app started for the chosen option: SENDTO to the seeded phone, with a
        // body containing the birthday greeting.
        val sms = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:${ReminderFamily.PHONE}", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("生日快乐"))
    }

    @Test
    fun exportWritesThirtyDaysToTheChosenFile() {
        open()
        ui.onNodeWithText("导出").performClick()
        ui.onAllNodesWithText("导出").onLast().performClick()
        // The document the user picks: a content uri whose stream goes to a file.
        val file = File(app.filesDir, "out.ics")
        val picked = Uri.parse("content://documents/out.ics")
        // The output stream is registered before the picker's result is delivered, so the app's
        // write goes to the file.
        shadowOf(ui.activity.contentResolver).registerOutputStream(picked, file.outputStream())
        val request = shadowOf(ui.activity).nextStartedActivityForResult
        shadowOf(ui.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Idles on each poll so the write can finish, and stops once the file ends with the
        // closing calendar line.
        ui.waitUntil(30_000) { ui.waitForIdle(); file.exists() && file.readText().endsWith("END:VCALENDAR\r\n") }
        val ics = file.readText()
        assertTrue(ics.contains("SUMMARY:体检") && ics.contains("生日（农历）") && ics.contains("SUMMARY:交水费"))
    }

    @Test
    fun birthdaySwitchKeepsTheDailyCheckThatPostsTheNotification() {
        // The permission is granted up front so the check can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The first scheduled alarm whose PendingIntent holds an intent with category "birthday",
        // or null when none is scheduled.
        fun birthdayAlarm() = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.getStringExtra("category") == "birthday" }
        ui.onNodeWithText("提醒").performClick()
        ui.waitForText("生日与纪念日")
        ui.onNodeWithText("生日与纪念日").performClick()
        // A UI check first in each condition: it lets the main looper run the settings' write.
        ui.waitUntil(30_000) { runCatching { ui.onNodeWithText("生日与纪念日").assertIsOff() }.isSuccess && birthdayAlarm() == null }
        // The banner's 去设置 opens the settings again; a tap as soon as the switch shows turns the category back on.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        ui.waitForText("去设置")
        ui.onNodeWithText("去设置").performClick()
        ui.waitForText("生日与纪念日")
        ui.onNodeWithText("生日与纪念日").performClick()
        ui.waitUntil(30_000) { runCatching { ui.onNodeWithText("生日与纪念日").assertIsOn() }.isSuccess && birthdayAlarm() != null }
        // Fires the alarm and idles the main looper so its receiver runs.
        alarms.fireAlarm(birthdayAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        ui.waitUntil(30_000) { runCatching { ui.onNodeWithText("生日与纪念日").assertIsOn() }; posted.allNotifications.isNotEmpty() }
        val n = posted.allNotifications.single()
        assertTrue(n.extras.getString("android.title")!!.endsWith("生日"))
        // The seeded offset is five days, so the text before the parenthesised date reads "还有 5
        // 天".
        assertEquals("还有 5 天", n.extras.getString("android.text")!!.substringBefore("（"))
    }

    @Test
    @Config(qualifiers = "h1600dp") // the data page's debug rows on one screen
    fun checkNowOnTheDataPagePostsTheBirthday() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Leaves onboarding and goes 我的 → 数据管理 to reach the manual check.
        ui.waitForText("完成")
        ui.onNodeWithText("完成").performClick()
        ui.waitForText("我的")
        ui.onNodeWithText("我的").performClick()
        ui.waitForText("数据管理")
        ui.onNodeWithText("数据管理").performClick()
        ui.waitForText("立即检查提醒")
        ui.onNodeWithText("立即检查提醒").performClick()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The seeded birthday is five days ahead with a five-day offset, so the check posts it.
        ui.waitUntil(30_000) { ui.waitForIdle(); posted.allNotifications.isNotEmpty() }
        assertTrue(posted.allNotifications.single().extras.getString("android.title")!!.endsWith("生日"))
    }

    @Test
    @Config(qualifiers = "h1400dp")
    fun zhongyuanOnTheFourteenthMovesTheTombDay() {
        open()
        val lunar = LunarCalendar()
        // The solar date of the lunar 7th month on the given day, for the year before, this year
        // and the year after, taking the first one on or after today.
        fun next(day: Int) = (today.year - 1..today.year + 1).map { lunar.toSolar(it, 7, day) }.first { it >= today }
        // By default the Zhongyuan date shows with day 15.
        ui.onNodeWithText(ReminderRows.whenText(next(15), today)).assertExists()
        ui.onNodeWithText("提醒").performClick()
        ui.waitForText("上坟的日子与家人")
        ui.onNodeWithText("上坟的日子与家人").performClick()
        ui.waitForText("中元节按哪天")
        ui.onNodeWithText("中元节按哪天").performClick()
        ui.onNodeWithText("七月十四（广东、客家等地）").performClick()
        ui.waitForText("七月十四")
        // Two back presses return to the timeline, which should now show the date for day 14.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        ui.waitForText("生日与纪念日")
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        ui.waitForText(ReminderRows.whenText(next(14), today))
    }
}
