/*
 * Drives MainActivity's elder mode under Robolectric on a tall screen. ElderFamily writes the data
 * at rule order 0, and appRule launches the activity at order 1. One test turns elder mode on from
 * the appearance page, checks the day's doses and the father's birthday row, dials three ways
 * through assertDialed, and holds the exit button. The other relaunches the activity with intent
 * extras through restartWith and checks which page each extra opens, first in normal mode and then
 * after switching elder mode on through the activity's settings.
 */
package io.github.ixveren.jiarenxia.ui.elder

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.MainActivity
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.appRule
import io.github.ixveren.jiarenxia.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h1600dp")
class ElderTest {
    @get:Rule(order = 0) val family = ElderFamily()
    @get:Rule(order = 1) val app = appRule()

    private fun assertDialed() {
        // Takes the next intent the shadow recorded as started, so each click that dials must be
        // followed by exactly one call here.
        val dial = shadowOf(app.activity).nextStartedActivity
        // ACTION_DIAL only opens the dialer with the number filled in; the number must be the
        // seeded primary phone.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:${ElderFamily.PHONE}", dial.dataString)
    }

    @Test
    fun elderModeFromAppearanceShowsFamilyDialsAndHoldToExit() {
        // 完成 first leaves the onboarding page, then 我的 opens the tab that holds the appearance
        // page.
        app.waitForText("完成")
        app.onNodeWithText("完成").performClick()
        app.waitForText("我的")
        app.onNodeWithText("我的").performClick()
        app.waitForText("外观与字号")
        app.onNodeWithText("外观与字号").performClick()
        app.waitForText("长辈模式")
        // hasClickAction narrows the match to the clickable node among those showing this text; 打开
        // then confirms the dialog.
        app.onNode(hasText("长辈模式") and hasClickAction()).performClick()
        app.onNodeWithText("打开").performClick()

        app.waitForText("今天要吃的药")
        app.onNodeWithText("08:00").assertExists()
        app.onNodeWithText("20:00").assertExists()
        // Two nodes, one for each of the medication's dose times.
        app.onAllNodesWithText("降压药").assertCountEquals(2)
        app.onNodeWithText("父亲生日").assertExists() // the next 30 days, with a call button today
        // On the elder home this 打电话 belongs to the birthday row that is due today.
        app.onNodeWithText("打电话").performClick()
        assertDialed()
        app.onNodeWithContentDescription("给父亲打电话").performClick()
        assertDialed()

        // Opens the father's page; 主号码 marks that his phone section has loaded.
        app.onNodeWithText("父亲").performClick()
        app.waitForText("主号码")
        app.onNodeWithText("张建国").assertExists()
        app.onNodeWithText("打电话").performClick()
        assertDialed()
        app.onNodeWithContentDescription("返回").performClick()

        app.waitForText("今天要吃的药")
        // The label asks for a three-second hold.
        val exit = app.onNodeWithText("退出长辈模式（长按 3 秒）")
        // The pointer goes down, the test clock moves 3 200 ms (more than the 3 s asked for), and
        // only then is the pointer lifted.
        exit.performTouchInput { down(center) }
        app.mainClock.advanceTimeBy(3_200)
        exit.performTouchInput { up() }
        // 添加家人 shows the normal-mode screen is back.
        app.waitForText("添加家人")
    }

    /** MainActivity started again, from [extras] as a widget row or a notification sends them. */
    private fun restartWith(vararg extras: Pair<String, String>) {
        (current ?: app.activityRule.scenario).close()
        // The scenario closed is the latest relaunch, or the rule's own scenario on the first
        // call, so only one MainActivity runs at a time. Every extra is put as a String.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        current = ActivityScenario.launch(intent)
    }

    /**
     * Null until the first restartWith. Later calls close and replace it.
     */
    private var current: ActivityScenario<MainActivity>? = null

    @Test
    fun startWithExtrasOpensReminderTabOrPersonInEitherModeAndDropsAnUnknownOne() {
        app.waitForText("完成")
        // openTab=reminder lands on the reminder tab, recognised by 新建事项.
        restartWith("openTab" to "reminder")
        app.waitForText("新建事项")
        restartWith("personId" to family.dad.id)
        app.waitForText("关于TA")
        // An unknown taskId still opens the reminder tab.
        restartWith("taskId" to "t1")
        app.waitForText("新建事项")
        restartWith("personId" to family.dad.id)
        app.waitForText("关于TA")
        app.onNodeWithText("张建国").assertExists()
        // Writes elder mode through the live activity's settings. runBlocking waits for the write,
        // so the next launch sees elder mode on.
        current!!.onActivity { runBlocking { it.settings.setElderMode(true) } }

        restartWith("personId" to family.dad.id)
        app.waitForText("主号码")
        // In elder mode the person page shows the birthday as 今天.
        app.onNodeWithText("今天").assertExists()

        // An unknown personId opens no person page; the elder home shows instead.
        restartWith("personId" to "nobody")
        app.waitForText("今天要吃的药")
        app.onNodeWithText("主号码").assertDoesNotExist()
    }
}
