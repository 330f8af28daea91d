/*
 * Drives the person page of a freshly created 我 (张三) through the whole app under Robolectric. Each
 * test starts from openSelfPage, taps and types through dialogs by their visible Chinese labels,
 * then waits for the resulting text to appear or vanish; see, tap and field each wait up to 60
 * seconds. The call test also reads the dial intent Robolectric records. It pauses and resumes the
 * activity to stand for the return from the dialer, then opens the app's SQLite file to read the
 * logged contact.
 */
package io.github.ixveren.jiarenxia.ui.person

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.appRule
import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h2400dp") // a width qualifier hangs dialogs with text fields under Robolectric
class PersonPageTest {
    @get:Rule val app = appRule()

    /**
     * Polls until no node shows [text] and fails after 60 seconds. It is used where a replaced or
     * removed entry must be gone, which see alone cannot check.
     */
    private fun gone(text: String) = app.waitUntil(60_000) {
        app.onAllNodesWithTextCount(text) == 0
    }

    @Test
    fun editsThePersonAndADeceasedOneGetsADeathDateButNoSizeOrWish() {
        app.openSelfPage()
        app.tap("编辑")
        app.field("姓名").performTextReplacement("李四")
        app.tap("已故")
        app.tap("保存")
        app.see("李四")
        // Marking the person 已故 adds a 忌日 line, shown as unset because only the status changed.
        app.see("忌日：未填写")
        app.onNodeWithText("爱吃的").assertExists()
        // Adding both counts makes one assertion require that neither the 尺码 section nor the 想要的东西
        // section is shown for a deceased person.
        assertEquals(0, app.onAllNodesWithTextCount("尺码") + app.onAllNodesWithTextCount("想要的东西"))
    }

    @Test
    fun addsEditsAndReplacesFactsAndRefusesAnEmptyOne() {
        app.openSelfPage()
        app.tap("爱吃的")
        app.field("内容").performTextInput("红烧肉")
        app.tap("保存")
        app.tap("添加") // the first category: 尺码, slot 鞋码
        app.field("尺码").performTextInput("37")
        app.tap("保存")
        app.see("鞋码 37")
        app.tap("添加")
        // Adding to a slot that already holds a value warns with the old value before replacing
        // it.
        app.see("原来记的是 37，保存后会替换")
        app.field("尺码").performTextInput("38")
        app.tap("保存")
        app.see("鞋码 38")
        // After the replacement the slot lists only the new value, not both.
        gone("鞋码 37")
        app.tap("红烧肉")
        // Whitespace-only content keeps 保存 disabled, so a blank fact cannot be saved.
        app.field("内容").performTextReplacement("   ")
        app.onNodeWithText("保存").assertIsNotEnabled()
        app.field("内容").performTextReplacement("饺子")
        app.tap("保存")
        app.see("饺子")
        gone("红烧肉")
    }

    @Test
    fun setsALunarBirthdayAndShowsItsNextSolarDate() {
        app.openSelfPage()
        app.tap("生日：未填写")
        app.tap("农历")
        // The year picker goes by decade first, then year.
        app.tap("年份")
        app.tap("1960年代")
        app.tap("1960")
        // Month and day pickers open on their current values (正月, 初一) and are tapped to open
        // before a choice is made.
        app.tap("正月")
        app.tap("八月")
        app.tap("初一")
        app.tap("十五")
        app.tap("保存")
        app.see("生日：农历1960年八月十五")
        // The expected date comes from the same LunarCalendar with no leap month, counted from
        // today, so the check holds whatever day the test runs.
        val next = LunarCalendar().nextSolar(CalendarType.LUNAR, 8, 15, false, LocalDate.now())
        app.see("下一次：${next.year}年${next.monthValue}月${next.dayOfMonth}日")
    }

    @Test
    fun addsEditsAndTogglesCallQuestions() {
        app.openSelfPage()
        addQuestion("身体怎么样", keep = false)
        addQuestion("钱够不够花", keep = true)
        // Only the question saved with keep = true carries 每次都问.
        app.see("每次都问")
        // Each question's action menu is found by a content description that names the question.
        app.onNodeWithContentDescription("要问的事操作：钱够不够花").performClick()
        app.tap("只问一次")
        // After the kept question is switched to 只问一次, no question carries the mark.
        gone("每次都问")
        app.onNodeWithContentDescription("要问的事操作：身体怎么样").performClick()
        app.tap("改一改")
        app.field("要问的事").performTextReplacement("睡得好吗")
        app.tap("保存")
        app.see("睡得好吗")
        gone("身体怎么样")
    }

    @Test
    fun callShowsQuestionsDialsAndLogsTheContactOnReturn() {
        app.openSelfPage()
        app.tap("添加电话")
        app.field("电话号码").performTextInput("13800000000")
        app.tap("保存")
        addQuestion("身体怎么样", keep = false)
        addQuestion("钱够不够花", keep = true)
        app.onNodeWithContentDescription("打电话 13800000000").performClick()
        app.see("· 身体怎么样")
        app.tap("继续拨打")
        val dial = shadowOf(app.activity).nextStartedActivity
        // Comparing a pair checks the action and the tel: URI in one assertion.
        assertEquals(Intent.ACTION_DIAL to "tel:13800000000", dial.action to dial.dataString)
        // Going down to STARTED and back to RESUMED pauses and resumes the activity, which brings
        // up the 联系上了吗 prompt.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.see("联系上了吗？")
        app.tap("联系上了")
        // Confirming contact removes the one-time question, while the kept one stays.
        gone("身体怎么样")
        app.onNodeWithText("钱够不够花").assertExists()
        // Reads the app's database file directly. Only the first contact_logs row is read, because
        // this test logs one contact.
        val db = app.activity.getDatabasePath("jiarenxia.db").path
        android.database.sqlite.SQLiteDatabase.openDatabase(db, null, 0).use {
            it.rawQuery("SELECT note FROM contact_logs", null).use { c ->
                c.moveToFirst()
                assertEquals("身体怎么样", c.getString(0))
            }
        }
    }

    /**
     * onNode(isToggleable()) needs exactly one toggleable node on screen, so keep relies on the
     * dialog having a single checkbox.
     */
    private fun addQuestion(text: String, keep: Boolean) {
        app.tap("添加要问的事")
        app.field("要问的事").performTextInput(text)
        if (keep) app.onNode(isToggleable()).performClick() // the checkbox beside 每次打电话都问
        app.tap("保存")
        app.see(text)
    }
}
