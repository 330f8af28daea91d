package io.github.ixveren.jiarenxia

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class MainActivityTest {
    @get:Rule val app = appRule()

    @Test
    fun newUserCreatesSelfThenOnboardingThenHome() {
        app.createSelf("张三")
        // Onboarding: no back arrow and no "更多亲戚"; "完成" is the way out.
        app.onNodeWithContentDescription("返回").assertDoesNotExist()
        app.onNodeWithText("完成").performClick()
        app.waitForText("我")
        app.onNodeWithText("张三").assertExists()
        // From home the page opens with a back arrow.
        app.onNodeWithText("添加家人").performClick()
        app.waitForText("奶奶")
        app.onNodeWithContentDescription("返回").performClick()
        app.waitForText("张三")
    }
}
