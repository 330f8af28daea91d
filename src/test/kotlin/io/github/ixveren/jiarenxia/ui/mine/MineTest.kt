/*
 * Walks the help/about and appearance pages of the 我的 tab under Robolectric on a tall screen. The
 * first test taps the version line TAPS_TO_UNLOCK times and polls the activity's settings until
 * test tools are on. It then opens the changelog, feedback mail, privacy page and intro in turn.
 * The second test changes the theme style and dark mode, and it detects each change through the
 * colour resolved for one text node. It also sets the font scale by semantics action and turns
 * elder mode on. Settings are read as the first value of each flow.
 */
package io.github.ixveren.jiarenxia.ui.mine

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.appRule
import io.github.ixveren.jiarenxia.layoutOf
import io.github.ixveren.jiarenxia.openMine
import io.github.ixveren.jiarenxia.waitForText
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h1600dp")
class MineTest {
    @get:Rule val app = appRule()

    @Test
    fun aboutOpensChangelogMailPrivacyIntroAndUnlocksTestTools() {
        app.openMine()
        app.onNodeWithText("帮助与关于").performClick()
        app.waitForText("家人侠 2.4.5-debug")
        // The count comes from the view model's constant, so the test follows any change to it.
        repeat(QuickSnapshotViewModel.TAPS_TO_UNLOCK) { app.onNodeWithText("家人侠 2.4.5-debug").performClick() }
        // Idling inside each poll lets queued main-looper work run before the flow is read.
        app.waitUntil(timeoutMillis = 30_000) { app.waitForIdle(); runBlocking { app.activity.settings.testToolsEnabled.first() } }

        app.onNodeWithText("更新日志").performScrollTo().performClick()
        val last = hasText("界面大改版", substring = true)
        // Finds the scrollable container that holds the last changelog entry and scrolls it by a
        // far larger offset than the list needs, reaching its end.
        app.onNode(hasScrollAction() and hasAnyDescendant(last))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
        app.waitUntil(timeoutMillis = 30_000) { runCatching { app.onNode(last).assertIsDisplayed() }.isSuccess }
        app.onNodeWithText("好").performClick()

        app.onNodeWithText("问题反馈").performScrollTo().performClick()
        // Only the action of the started intent is checked.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app.activity).nextStartedActivity.action)

        app.onNodeWithText("隐私说明").performScrollTo().performClick()
        app.waitForText("你的家庭数据只属于你")
        app.onNodeWithContentDescription("返回").performClick()
        app.onNodeWithText("新手引导").performScrollTo().performClick()
        app.waitForText("功能介绍与管理")
    }

    @Test
    fun appearanceAppliesStyleDarkModeFontScaleAndElderModeAtOnce() {
        app.openMine()
        app.onNodeWithText("外观与字号").performClick()
        app.waitForText("主题")
        // The label's resolved text colour stands for the current theme; each later step waits
        // until it differs from the colour read before.
        val jiashuLight = app.layoutOf("主题").layoutInput.style.color
        app.onNodeWithText("经典").performClick()
        app.waitUntil(timeoutMillis = 30_000) { app.layoutOf("主题").layoutInput.style.color != jiashuLight }
        val classicLight = app.layoutOf("主题").layoutInput.style.color
        // Index 0 takes the first node showing 深色, since more than one may match.
        app.onAllNodesWithText("深色")[0].performClick()
        app.waitUntil(timeoutMillis = 30_000) { app.layoutOf("主题").layoutInput.style.color != classicLight }

        // The font slider is matched as the node exposing SetProgress; 1.5 is expected to show as
        // 字号 150%.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        // The float is compared within 0.01 rather than exactly.
        app.waitUntil(timeoutMillis = 30_000) { abs(app.layoutOf("主题").layoutInput.density.fontScale - 1.5f) < 0.01f }
        app.onNodeWithText("字号 150%").assertIsDisplayed()

        app.onNode(hasText("长辈模式") and hasClickAction()).performScrollTo().performClick()
        app.onNodeWithText("打开").performClick()
        // Passes only once the setting is stored, not just once it is shown.
        app.waitUntil(timeoutMillis = 30_000) { app.waitForIdle(); runBlocking { app.activity.settings.elderMode.first() } }
    }
}
