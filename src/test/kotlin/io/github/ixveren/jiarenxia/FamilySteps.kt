package io.github.ixveren.jiarenxia

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** Creates "我" from the welcome page; the onboarding add-family page follows. */
fun AppRule.createSelf(name: String = "张三") {
    waitForText("新建家庭")
    onNodeWithText("新建家庭").performClick()
    fillPerson(name, "男")
    waitForText("奶奶")
}

/** Fills the open person form with [name] (tapping [chip] when given) and saves it. */
fun AppRule.fillPerson(name: String, chip: String? = null) {
    waitForText("姓名")
    onNodeWithText("姓名").performTextInput(name)
    chip?.let { onNodeWithText(it).performClick() }
    onNodeWithText("保存").performClick()
}

/** Adds [name] through the add-family card [label] and waits until the card page is back. */
fun AppRule.quickAdd(label: String, name: String, chip: String? = null) {
    onNodeWithText(label).performClick()
    fillPerson(name, chip)
    waitForText(label)
}

/** From home: adds [name] through 其他亲属 and goes back home without linking them (暂无称谓). */
fun AppRule.addUnlinked(name: String, chip: String) {
    waitForText("添加家人")
    onNodeWithText("添加家人").performClick()
    waitForText("其他亲属")
    onNodeWithText("其他亲属").performClick()
    fillPerson(name, chip)
    waitForText("选择家人")
    listOf("其他亲属", "添加家人").forEach { page ->
        runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        waitForText(page)
    }
}
