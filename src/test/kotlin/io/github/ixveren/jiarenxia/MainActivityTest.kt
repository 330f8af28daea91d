package io.github.ixveren.jiarenxia

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
    fun newUserCreatesSelfAndSeesItOnHome() {
        app.waitForText("新建家庭")
        app.onNodeWithText("新建家庭").performClick()
        app.waitForText("姓名")
        app.onNodeWithText("姓名").performTextInput("张三")
        app.onNodeWithText("男").performClick()
        app.onNodeWithText("保存").performClick()
        app.waitForText("我")
        app.onNodeWithText("张三").assertExists()
    }
}
