/*
 * Drives the care sections of a person page (medications, pregnancy, newborn and checklists) under
 * Robolectric on a very tall screen. Each test builds the family through the UI with openHerPage.
 * It then enters data through addMed, pickDate, startPregnancy and fillChecklist in the order the
 * pages allow. The tests check texts, toggle counts, scheduled alarms, posted notifications, share
 * intents and the clipboard. Expected dates come from today, read once, and are formatted through
 * cnFullDate, mdDate and MedSchedule.shortDate.
 */
package io.github.ixveren.jiarenxia.ui.person

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.appRule
import io.github.ixveren.jiarenxia.fillPerson
import io.github.ixveren.jiarenxia.quickAdd
import io.github.ixveren.jiarenxia.domain.med.MedSchedule
import io.github.ixveren.jiarenxia.waitForText
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h3200dp")
class CareSectionsTest {
    @get:Rule val app = appRule()
    /**
     * Read when the test instance is built; every expected date below is derived from it.
     */
    private val today = LocalDate.now()

    /** Creates "我" (王芳, a woman, her husband when [spouse], her father when [father]) through the UI and opens her page. */
    private fun openHerPage(spouse: Boolean = false, father: Boolean = false) {
        // New family onboarding. 奶奶 appearing marks the quick-add page; 完成 leaves it, and tapping
        // 王芳 opens her page.
        app.tap("新建家庭")
        app.fillPerson("王芳", "女")
        app.waitForText("奶奶")
        if (spouse) app.quickAdd("配偶", "李伟", "丈夫")
        if (father) app.quickAdd("父亲", "王建国")
        app.tap("完成")
        app.tap("王芳")
        app.waitForText("添加用药")
    }

    /** Picks [d] in the open date picker, through its text input. */
    private fun pickDate(d: LocalDate) {
        // Switches the picker to typing. The pattern MMddyyyy turns month 3, day 5 into 0305
        // followed by the four-digit year.
        app.onNodeWithContentDescription("Switch to text input mode").performClick()
        app.onNode(hasSetTextAction() and hasText("Date")).performTextReplacement(d.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        app.tap("确定")
    }

    /**
     * An empty purpose types nothing. stopped taps the 已停用 switch. end opens the 疗程到 picker and
     * sets that date before saving.
     */
    private fun addMed(name: String, times: String, purpose: String = "", stopped: Boolean = false, end: LocalDate? = null) {
        app.tap("添加用药")
        app.field("药名").performTextInput(name)
        app.field("每天几点吃（如 08:00 20:00）").performTextInput(times)
        app.field("治什么").performTextInput(purpose)
        if (stopped) app.tap("已停用")
        end?.let { app.tap("疗程到：不定"); pickDate(it) }
        app.tap("保存")
    }

    /** Starts a pregnancy due today. */
    private fun startPregnancy() {
        // The doc comment says due today; 孕40周 confirms the due date was saved.
        app.tap("＋ 记录怀孕")
        app.tap("选择日期")
        app.tap("确定")
        app.tap("保存")
        app.waitForText("孕40周")
    }

    @Test
    fun medicationsShowTheirLinesHistoryAndSwitches() {
        openHerPage()
        // 8:00 is expected back as 08:00 in the line.
        addMed("阿司匹林", "8:00 20:30")
        app.waitForText("每天 2 次：08:00、20:30")
        // Saved as stopped with no times, it goes to 以前吃过 with start and stop both on today.
        addMed("布洛芬", "", stopped = true)
        app.tap("以前吃过（1）")
        val day = MedSchedule.shortDate(today)
        app.waitForText("布洛芬 · ${day}开始 · ${day}记录停用")
        // "我"'s medicines remind on time by default.
        app.onAllNodes(isToggleable())[0].assertIsOn().performClick()
        app.waitUntil(10_000) { app.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 1 }
        app.onNodeWithText("疗程到期与续药提醒").assertExists()
    }

    @Test
    fun eachPersonsSwitchesDecideTheDoseAlarmAndTheCourseEndCheck() {
        // Granted first so that the later reminder check can post a notification.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openHerPage(father = true)
        // A course ending today shows 疗程今天结束.
        addMed("阿司匹林", "8:00", end = today)
        app.waitForText("疗程今天结束", substring = true)
        fun offCount(n: Int) = app.waitUntil(10_000) { app.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == n }
        // Both of 我's switches are turned off, leaving none of her medicine's reminders on.
        app.onAllNodes(isToggleable())[0].performClick() // 按时吃提醒, on for 我
        offCount(1)
        app.onAllNodes(isToggleable())[1].performClick() // 疗程到期与续药提醒
        offCount(2)
        // Back from her page, 王建国 opens her father's page.
        app.runOnIdle { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.tap("王建国")
        addMed("降压药", "21:00", end = today)
        app.waitForText("疗程今天结束", substring = true)
        // For someone other than 我 the on-time switch starts off; turning it on schedules his dose
        // alarm.
        app.onAllNodes(isToggleable())[0].assertIsOff().performClick()
        val alarms = shadowOf(app.activity.getSystemService(AlarmManager::class.java))
        // Reads the minute extra of the first scheduled alarm whose category is med_on_time; 21:00
        // is 21×60 = 1260.
        fun doseMinute() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .firstOrNull { it.getStringExtra("category") == "med_on_time" }?.getIntExtra("minute", 0)
        app.waitUntil(30_000) { app.waitForIdle(); doseMinute() == 21 * 60 }
        app.runOnIdle { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.tap("我的")
        app.tap("数据管理")
        // Runs the reminder check by hand. With 我's course-end switch off, exactly one
        // notification is expected, for the father's 降压药.
        app.tap("立即检查提醒")
        val posted = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        app.waitUntil(30_000) { app.waitForIdle(); posted.allNotifications.isNotEmpty() }
        assertTrue(posted.allNotifications.single().extras.getString("android.title")!!.endsWith("的降压药"))
    }

    @Test
    fun doctorSheetListsTheMedicinesInUse() {
        openHerPage()
        // A bare 8 is read as 08:00, once a day.
        addMed("阿司匹林", "8", purpose = "护心")
        app.tap("和医生沟通用药")
        app.waitForText("怎么吃：每天 1 次：08:00")
        app.onNodeWithText("王芳").assertExists()
        app.onNodeWithText("治什么：护心").assertExists()
        app.onNodeWithText("记录的开始日期：${cnFullDate(today)}").assertExists()
    }

    @Test
    fun pregnancyFromTheLastPeriodShowsTheWeekAndTakesACheckup() {
        openHerPage()
        app.tap("＋ 记录怀孕")
        app.tap("填末次月经")
        app.tap("选择日期")
        // 87 days is 12×7 + 3, so twelve weeks and three days.
        pickDate(today.minusDays(87))
        app.waitForText("现在孕12周3天", substring = true)
        app.tap("保存")
        app.waitForText("孕12周3天")
        app.tap("＋ 下次产检")
        // Confirming the picker as it opens sets the checkup to today.
        app.tap("确定")
        app.waitForText("${mdDate(today)} · 今天")
    }

    @Test
    fun aDueDateOutOfRangeIsRefused() {
        openHerPage()
        app.tap("＋ 记录怀孕")
        app.tap("选择日期")
        // One day past the 40-week limit, so 保存 stays disabled.
        pickDate(today.plusWeeks(40).plusDays(1))
        app.waitForText("预产期要在 6 周前到 40 周后之间")
        app.onNodeWithText("保存").assertIsNotEnabled()
    }

    @Test
    fun birthAddsTheChildAndSharesTheNewsAndTheChildHasANewbornCard() {
        openHerPage(spouse = true)
        startPregnancy()
        app.tap("已出生")
        app.field("宝宝的名字（小名也行）").performTextInput("小宝")
        app.tap("男")
        app.tap("保存")
        app.waitForText("出生体重（可选）")
        app.field("出生体重（可选）").performTextInput("3.2kg")
        app.tap("分享给家人")
        val chooser = shadowOf(app.activity).nextStartedActivity
        // The share goes through a chooser; the message is the intent in EXTRA_INTENT.
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("报喜啦！我们家宝宝小宝于"))
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("体重3.2kg"))
        app.waitForText("宝宝已出生", substring = true)

        app.runOnIdle { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForText("儿子")
        app.tap("小宝")
        app.waitForText("新生宝宝")
        // The birth is today, so the expected full-month date is today plus 29 days.
        app.onNodeWithText("${cnFullDate(today.plusDays(29))} · 还有 29 天").assertExists()
        app.tap("满月")
        // A date other than the birth-based one keeps a hint naming that date; choosing 按出生日算
        // again clears the hint.
        pickDate(today.plusDays(31))
        app.waitForText("按出生日算是 ${mdDate(today.plusDays(29))}")
        app.tap("满月")
        app.tap("按出生日算")
        app.waitUntil(10_000) { app.onAllNodesWithText("按出生日算是", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /** Adds [texts] on the open checklist page and ticks [ticked] of them. */
    private fun fillChecklist(texts: List<String>, ticked: List<String>) {
        // Each item is typed and then added. Items are ticked by tapping their text, and back is
        // pressed only once the count of on toggles equals the ticked count.
        texts.forEach { app.field("新的一项").performTextInput(it); app.tap("添加") }
        ticked.forEach { app.tap(it) }
        app.waitUntil(10_000) { app.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().size == ticked.size }
        app.runOnIdle { app.activity.onBackPressedDispatcher.onBackPressed() }
    }

    @Test
    fun birthBagAndPostnatalChecklistsShowTheirProgress() {
        openHerPage()
        startPregnancy()
        // This button opens the 待产包 checklist.
        app.tap("还没准备") // 待产包
        app.field("新的一项").performTextInput("多余")
        app.tap("添加")
        app.see("多余")
        // The only item is deleted before the real list is filled in.
        app.onNodeWithContentDescription("删除").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText("多余").fetchSemanticsNodes().isEmpty() }
        fillChecklist(listOf("尿不湿", "产妇卫生巾", "宝宝衣服"), listOf("尿不湿", "宝宝衣服"))
        // Two of three items are ticked.
        app.waitForText("已备 2 / 3")
        app.tap("已出生")
        app.field("宝宝的名字（小名也行）").performTextInput("小宝")
        app.tap("男")
        app.tap("保存")
        app.tap("取消") // the birth news
        app.tap("宝宝已出生 · ${cnFullDate(today)}")
        app.waitForText("查看待产包（已备 2 / 3）")
        // No postnatal item has been added yet, so it reads 0 / 0.
        app.onNodeWithText("查看出生后要办的事（已办 0 / 0）").assertExists()
        app.tap("关闭")
        app.runOnIdle { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.tap("小宝")
        app.tap("出生后要办的事")
        // The postnatal list is filled from the child's page, and its count updates to 1 / 1.
        fillChecklist(listOf("上户口"), listOf("上户口"))
        app.waitForText("已办 1 / 1")
    }

    @Test
    fun askCopiesThePregnancyQuestionAndTheMenuEndsThePregnancy() {
        openHerPage()
        startPregnancy()
        app.onNodeWithContentDescription("更多").performClick()
        app.tap("问 AI")
        app.waitForText("提问")
        app.tap("复制")
        val clip = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The copied question starts with the week and the due date.
        assertTrue(clip.getItemAt(0).text.startsWith("我现在孕40周，预产期是${cnFullDate(today)}"))
        app.onNodeWithContentDescription("更多").performClick()
        app.tap("结束")
        app.waitForText("已结束 · ${cnFullDate(today)}")
        // After ending, the record button is offered again; onFirst allows more than one match.
        app.onAllNodesWithText("＋ 记录怀孕").onFirst().assertExists()
    }
}
