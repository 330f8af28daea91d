package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.ixveren.jiarenxia.AppRule
import io.github.ixveren.jiarenxia.createSelf
import io.github.ixveren.jiarenxia.waitForText

/** Creates "我" (张三) through the UI, skips the onboarding page and opens 我's page from home. */
fun AppRule.openSelfPage() {
    createSelf()
    tap("完成")
    see("我") // home
    tap("张三")
    see("关于TA")
}

/** Waits for [text]; a loaded machine needs more than the default time. */
fun AppRule.see(text: String) = waitForText(text, timeoutMs = 60_000)

/** Clicks [text] once it shows (the tests' screen is tall enough that nothing needs scrolling). */
fun AppRule.tap(text: String) {
    see(text)
    onNodeWithText(text).performClick()
}

/** The text field labelled [label]. */
fun AppRule.field(label: String): SemanticsNodeInteraction {
    see(label)
    return onNode(hasSetTextAction() and hasText(label))
}

fun AppRule.onAllNodesWithTextCount(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().size
