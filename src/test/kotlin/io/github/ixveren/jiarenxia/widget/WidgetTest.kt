/*
 * Runs the home-screen widget under Robolectric by playing the launcher's part. addWidget installs
 * and binds the app's widget receiver, sends the update broadcast, and polls the shadow
 * AppWidgetManager until the rendered view holds content; texts and find then walk that view tree.
 * The single test checks the empty state, writes an ElderFamily into the app's data, and adds a
 * second widget to check its grouped rows. It then clicks a row and follows the started intent
 * into MainActivity. The compose rule is empty so the test can launch the activity itself.
 */
package io.github.ixveren.jiarenxia.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.MainActivity
import io.github.ixveren.jiarenxia.ui.elder.ElderFamily
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class WidgetTest {
    @OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val family = ElderFamily()
    private val context = ApplicationProvider.getApplicationContext<App>()

    /** The launcher's part: widget [id] bound to the app's receiver, then the system's update broadcast; its laid-out view. */
    private fun addWidget(id: Int): View {
        val provider = ComponentName(context, JrxAppWidgetReceiver::class.java)
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Registers the receiver as an installed provider before binding the widget id to it.
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        widgets.bindAppWidgetId(id, provider)
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        // Polls for up to 30 seconds of wall time, since the widget's views arrive asynchronously
        // and may be missing or incomplete at first.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // Glance's frame clock waits between frames on the main looper: let that time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A view with more than two texts has content past the first two, which the test
            // drops. It is then measured and laid out at 400 by 400.
            widgets.getViewFor(id)?.let { v ->
                if (texts(v).size > 2) return v.apply { measure(EXACTLY_400, EXACTLY_400); layout(0, 0, 400, 400) }
            }
            // A real sleep lets background threads work between looper idles.
            Thread.sleep(100)
        }
        // On timeout the error lists whatever texts were rendered, or null when there is no view
        // yet.
        error("no widget views: ${widgets.getViewFor(id)?.let(::texts)}")
    }

    /**
     * Collects texts depth-first. AdapterView is a ViewGroup, so it must be matched first; its
     * rows are built from the adapter rather than read as children.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is AdapterView<*> -> (0 until (v.adapter?.count ?: 0)).flatMap { texts(v.adapter.getView(it, null, v)) }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView whose text equals [text], searching child views depth-first.
     */
    private fun find(v: View, text: String): View? = when (v) {
        is TextView -> v.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * One test: WorkManager, which runs Glance's sessions, is one instance per process and stays bound to the first
     * test's app.
     */
    @Test
    fun emptyStateThenRowsUnderTheirGroupsAndARowOpensItsPerson() {
        // Before any data, widget 1 shows the empty message after the two texts dropped here.
        assertEquals(listOf("最近没有要办的事", "添加家人的生日和事项后，会显示在这里"), texts(addWidget(1)).drop(2))
        family.write()
        val view = addWidget(2)
        // Each group title is followed by its row texts: an overdue bill under 逾期 and the father's
        // birthday under 今天.
        assertEquals(listOf("逾期", "事", "交水费", "逾期2天", "今天", "生", "父亲生日", "今天"), texts(view).drop(2))

        var row = find(view, "父亲生日")
        // Climbs from the text to the nearest ancestor with a click listener, which is the row
        // that carries the open action.
        while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
        row!!.performClick()
        val intent = shadowOf(context).nextStartedActivity
        // The row's intent names the person in the personId extra.
        assertEquals(family.dad.id, intent.getStringExtra("personId"))
        // Launching MainActivity with that intent lands on the father's page, found by 关于TA and
        // his name.
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitUntil(timeoutMillis = 30_000) { compose.onAllNodesWithText("关于TA").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("张建国").assertExists()
        }
    }

    private companion object {
        /**
         * An exact 400 px spec on both axes lets the widget view be measured and laid out without
         * a window.
         */
        val EXACTLY_400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
    }
}
