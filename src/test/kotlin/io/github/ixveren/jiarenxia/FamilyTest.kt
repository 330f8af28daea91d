package io.github.ixveren.jiarenxia

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h1600dp") // the whole add-family page on one screen
class FamilyTest {
    @get:Rule val app = appRule()

    @Test
    fun quickEntriesAddParentsThenGrandmotherAndHomeShowsTitles() {
        app.createSelf()
        // 奶奶 stays greyed until 父亲 exists; its hint button adds 父亲 first.
        app.onNodeWithText("奶奶").performClick()
        app.onNodeWithText("姓名").assertDoesNotExist()
        app.onNode(hasText("去添加") and hasAnySibling(hasText("奶奶"))).performClick()
        app.waitForText("添加父亲")
        app.fillPerson("张大山")
        app.waitForText("添加核心家人")
        app.quickAdd("母亲", "李秀英")
        app.quickAdd("奶奶", "王桂兰")
        app.onNodeWithText("完成").performClick()
        app.waitForText("王桂兰")
        listOf("我", "父亲", "母亲", "奶奶").forEach { app.onNodeWithText(it).assertExists() }
    }

    @Test
    fun otherRelativeIsLinkedWithAddRelationAndGetsItsTitle() {
        app.createSelf()
        app.quickAdd("父亲", "张大山")
        app.onNodeWithText("完成").performClick()
        app.waitForText("张大山")
        app.onNodeWithText("添加家人").performClick()
        app.waitForText("奶奶")
        app.onNodeWithText("其他亲属").performClick()
        app.fillPerson("张二河", "男")
        app.waitForText("张大山")
        app.onNodeWithText("请选择家人").assertExists()
        // 张大山 is 张二河's elder brother, so 张二河 is 张三's 叔叔.
        app.onNodeWithText("张大山").performClick()
        // Each answer opens the next question.
        listOf("哥哥" to "亲兄弟姐妹", "亲兄弟姐妹" to "同父同母", "同父同母" to "张二河的父亲没有记录，不补建").forEach { (tap, next) ->
            app.waitForText(tap)
            app.onNodeWithText(tap).performClick()
            app.waitForText(next)
        }
        app.onNodeWithText("保存").performClick()
        app.waitForText("添加家人")
        app.onNodeWithContentDescription("返回").performClick()
        app.waitForText("叔叔")
        app.onNodeWithText("张二河").assertExists()
    }
}
