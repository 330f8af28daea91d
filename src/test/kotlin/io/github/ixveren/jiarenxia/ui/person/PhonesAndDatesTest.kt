/*
 * Tests the person page's phone and date sections through the full app. Each test builds people
 * with createSelf and quickAdd, edits them through dialogs by tapping visible labels, and checks
 * the effect on other screens. Phone tests read the dial intents Robolectric records through
 * dialed(). Date tests set month and day in a dialog that opens on 1月1日 and derive the expected
 * text from today's date. The reminder test grants the notification permission first and reads
 * posted notifications from the shadow NotificationManager.
 */
package io.github.ixveren.jiarenxia.ui.person

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.appRule
import io.github.ixveren.jiarenxia.createSelf
import io.github.ixveren.jiarenxia.quickAdd
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The person page's phone and date sections, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h2400dp")
class PhonesAndDatesTest {
    @get:Rule val app = appRule()

    /**
     * Sends a system back press through the activity's dispatcher on the UI thread to leave the
     * current page.
     */
    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    /** Picks [d]'s month and day in the open date dialog (it starts at 1月1日). */
    private fun pickMonthDay(d: LocalDate) {
        // Each picker is opened by tapping its current value, and a month or day that should stay
        // 1 is left alone. For example, 3月5日 taps 1月, 3月, 1日, 5日.
        if (d.monthValue != 1) { app.tap("1月"); app.tap("${d.monthValue}月") }
        if (d.dayOfMonth != 1) { app.tap("1日"); app.tap("${d.dayOfMonth}日") }
    }

    /**
     * Takes the next started activity, requires it to be a dial, and returns its tel: URI.
     */
    private fun dialed(): String = shadowOf(app.activity).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); it.dataString!! }

    @Test
    fun aSecondPhoneMadeTheMainNumberIsTheElderPagesAndDialled() {
        app.createSelf()
        app.quickAdd("父亲", "张建国")
        app.tap("完成")
        app.tap("张建国")
        listOf("13800000000", "13900000000").forEach {
            app.tap("添加电话")
            app.field("电话号码").performTextInput(it)
            app.tap("保存")
            app.see(it)
        }
        // After the second number becomes main, 主号码 shows and the first number offers 设为主号码, so
        // the main mark has moved.
        app.onNodeWithContentDescription("设为主号码 13900000000").performClick()
        app.see("主号码")
        app.onNodeWithContentDescription("设为主号码 13800000000").assertExists()
        back()
        app.tap("我的")
        app.tap("外观与字号")
        app.see("长辈模式")
        // hasClickAction narrows the match to the clickable 长辈模式 node.
        app.onNode(hasText("长辈模式") and hasClickAction()).performClick()
        app.tap("打开")
        // The elder home is recomposed after the switch, so the call button described by
        // relationship is awaited before clicking.
        app.waitUntil(60_000) { app.onAllNodesWithContentDescription("给父亲打电话").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("给父亲打电话").performClick()
        // Both the elder home button and the elder person page dial the number made main, not the
        // first one added.
        assertEquals("tel:13900000000", dialed())
        app.tap("父亲")
        app.see("主号码")
        // Several nodes read 打电话; the first one is clicked.
        app.onAllNodesWithText("打电话").onFirst().performClick()
        assertEquals("tel:13900000000", dialed())
    }

    @Test
    fun aWeddingAnniversaryOnMyPageShowsOnMyWifesPageAndTheTimeline() {
        app.createSelf()
        app.quickAdd("配偶", "李梅", "妻子")
        app.tap("完成")
        app.tap("张三")
        app.tap("添加纪念日")
        app.tap("结婚纪念日")
        app.tap("年份")
        app.tap("2010年代")
        app.tap("2015")
        // Two days from today, so the expected line follows the run date.
        val d = LocalDate.now().plusDays(2)
        pickMonthDay(d)
        app.tap("保存")
        val line = "结婚纪念日：2015年${d.monthValue}月${d.dayOfMonth}日"
        app.see(line)
        back()
        app.tap("李梅")
        // The anniversary saved on my page also shows on my wife's page.
        app.see(line)
        back()
        app.tap("提醒")
        app.see("我结婚纪念日") // the timeline row
    }

    @Test
    fun aBirthdayRemindedThreeDaysBeforeIsPostedThreeDaysBefore() {
        // Granted before any UI runs so the reminder check is allowed to post.
        shadowOf(ApplicationProvider.getApplicationContext<App>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.openSelfPage()
        app.tap("生日：未填写")
        // The birthday falls three days ahead, matching the three-day lead set below.
        pickMonthDay(LocalDate.now().plusDays(3))
        app.tap("保存")
        app.tap("提醒：当天")
        // Replacing the lead with 3 turns the reminder from 当天 into 提前 3 天.
        app.field("提前几天（0 为当天）").performTextReplacement("3")
        app.tap("保存")
        app.see("提醒：提前 3 天")
        back()
        app.tap("我的")
        app.tap("数据管理")
        app.tap("立即检查提醒")
        val posted = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        // Idling inside the poll lets the check started by 立即检查提醒 run and post.
        app.waitUntil(30_000) { app.waitForIdle(); posted.allNotifications.isNotEmpty() }
        // Exactly one notification is expected, and its text up to the first （ must read 还有 3 天.
        assertEquals("还有 3 天", posted.allNotifications.single().extras.getString("android.text")!!.substringBefore("（"))
    }

    @Test
    fun aDayPastTheNewMonthsEndIsSavedAsItsLastDay() {
        app.openSelfPage()
        app.tap("生日：未填写")
        // 31 is picked while the month is January, then the month becomes April, which has 30
        // days, so the saved day is clamped to 30.
        app.tap("1日")
        app.tap("31日")
        app.tap("1月")
        app.tap("4月")
        app.tap("保存")
        app.see("生日：4月30日")
        // 闰月 ticked while the year is unknown, then a year without a leap 四月: no leap is saved.
        app.tap("生日：4月30日")
        app.tap("农历")
        app.tap("闰月")
        app.tap("不知道年份")
        app.tap("年份")
        app.tap("2010年代")
        app.tap("2015")
        app.tap("保存")
        // The day 30 carries over as the lunar day 三十, and no 闰 appears.
        app.see("生日：农历2015年四月三十")
    }
}
