/*
 * Robolectric UI tests of adding relatives and the kinship titles that follow. They cover
 * onboarding quick cards, other relatives linked through follow-up questions, and a person page's
 * add-relative flow. Each test first creates the self person on the welcome page, then adds people
 * through shared steps and checks which titles and prompts appear. The tall screen qualifier keeps
 * whole pages on one screen so lookups reach every card.
 */
package io.github.ixveren.jiarenxia

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.github.ixveren.jiarenxia.ui.person.field
import io.github.ixveren.jiarenxia.ui.person.onAllNodesWithTextCount
import io.github.ixveren.jiarenxia.ui.person.see
import io.github.ixveren.jiarenxia.ui.person.tap
import org.junit.Assert.assertEquals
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
        // The greyed card opens no person form.
        app.onNodeWithText("姓名").assertDoesNotExist()
        // Ties the button to the grandmother's card through its sibling text.
        app.onNode(hasText("去添加") and hasAnySibling(hasText("奶奶"))).performClick()
        app.waitForText("添加父亲")
        app.fillPerson("张大山")
        // Saving the father returns to the core-family page, where the grandmother card can now be
        // used.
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
        // The relation picker opens with no family member chosen yet.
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

    /** Taps each text in turn, each once it shows. */
    private fun taps(vararg texts: String) = texts.forEach { app.tap(it) }

    /**
     * Sends a system back on the UI thread once idle.
     */
    private fun back() = app.runOnIdle { app.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun personPageAddsAWifeAndLinksOnlyTheTickedChild() {
        app.createSelf()
        app.quickAdd("子女", "张小宝", "儿子")
        app.quickAdd("子女", "张小贝", "女儿")
        app.tap("完成")
        // This person is added without a title, so the wife link has to come from the person page.
        app.addUnlinked("李梅", "女")
        taps("张三", "添加亲属", "李梅", "妻子", "保存")
        app.see("下面哪些是你们共同的孩子？")
        // Only the son is marked as a common child.
        taps("张小宝（张三的儿子）", "是")
        app.see("关于TA")
        back()
        app.see("妻子")
        taps("张小贝")
        app.see("确认母亲 · 李梅")
        back()
        taps("张小宝")
        app.see("关于TA")
        // The son, linked above, has no confirm-mother prompt, while the daughter still had one.
        assertEquals(0, app.onAllNodesWithTextCount("确认母亲 · 李梅"))
    }

    @Test
    fun fathersPageOffersRolesAsICallThemAndAddsAnUncle() {
        app.createSelf()
        app.quickAdd("父亲", "张大山")
        app.tap("完成")
        app.addUnlinked("张大河", "男")
        taps("张大山", "添加亲属", "张大河")
        app.see("TA 是张三的：")
        listOf("爷爷", "叔叔").forEach { app.onNodeWithText(it).assertExists() }
        // Roles are phrased as the self would call the new person, and these two are not offered.
        listOf("丈夫", "儿子").forEach { assertEquals(0, app.onAllNodesWithTextCount(it)) }
        app.tap("兄弟")
        app.see("「张大河」是「张三」的兄弟")
        // Narrows brother to the father's elder brother, a full sibling, with parents unknown.
        taps("伯伯", "亲兄弟姐妹", "不确定")
        app.see("「张大河」是「张三」的伯伯")
        app.tap("保存")
        app.see("关于TA")
        back()
        app.see("伯伯")
        app.onNodeWithText("张大河").assertExists()
    }

    @Test
    fun quickCardsAskAboutCommonChildrenAndAChildsPageConfirmsTheMother() {
        app.createSelf()
        app.quickAdd("子女", "张小宝", "儿子")
        app.onNodeWithText("配偶").performClick()
        app.fillPerson("李梅", "妻子")
        app.see("张小宝是你们共同的儿子吗？")
        taps("都不是", "子女")
        app.fillPerson("张小贝", "女儿")
        app.see("李梅也是张小贝的母亲吗？")
        taps("暂不添加", "完成", "张小贝")
        app.see("确认母亲 · 李梅") // 暂不添加 wrote nothing
        back()
        taps("张小宝", "确认母亲 · 李梅")
        app.see("李梅也是张小宝的母亲吗？")
        app.tap("是")
        // Answering yes removes the prompt once the link is written.
        app.waitUntil(60_000) { app.onAllNodesWithTextCount("确认母亲 · 李梅") == 0 }
    }

    @Test
    fun titleOnlyLandsOnTheNewPersonNotOnTheOnePicked() {
        app.createSelf()
        app.quickAdd("母亲", "李秀英")
        app.tap("完成")
        taps("添加家人", "其他亲属")
        app.fillPerson("王芳", "女")
        // The mother is picked only as a reference point; the recorded title goes to the new
        // person.
        taps("李秀英", "姐姐", "其他关系，只记称呼")
        app.field("称呼（如 干妈）").performTextInput("干妈")
        app.tap("保存")
        app.see("其他亲属")
        back()
        app.see("干妈")
        app.onNodeWithText("母亲").assertExists()
        // The new person got the typed title, so no one is left untitled.
        app.onNodeWithText("暂无称谓").assertDoesNotExist()
    }

    @Test
    fun aWifesYoungerBrotherIsXiaoJiuZi() {
        app.createSelf()
        app.onNodeWithText("配偶").performClick()
        app.fillPerson("李梅", "妻子")
        app.tap("完成")
        taps("添加家人", "其他亲属")
        app.fillPerson("李强", "男")
        // Making the wife the new man's elder sister makes him her younger brother.
        taps("李梅", "姐姐", "亲兄弟姐妹", "不确定", "保存")
        app.see("其他亲属")
        back()
        app.see("小舅子")
    }
}
