package io.github.ixveren.jiarenxia

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import io.github.ixveren.jiarenxia.data.update.UpdateChecker
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.rules.ExternalResource

/** Creates "我" through the welcome page, finishes onboarding, then opens 我的 from home. */
fun AppRule.openMine() {
    createSelf()
    onNodeWithText("完成").performClick()
    waitForText("我的")
    onNodeWithText("我的").performClick()
    waitForText("帮助与关于")
}

/** How [text] was laid out: its colour and the density (font scale) it was drawn with. */
fun AppRule.layoutOf(text: String): TextLayoutResult {
    val out = mutableListOf<TextLayoutResult>()
    onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) }
    return out.first()
}

/**
 * Runs the update server's stand-in (stubs/UpdateServer.java) on a free port for one test, serving
 * version 64 "2.4.6", and points the app's manifest setting at it.
 */
class UpdateStub(private val drop: Boolean = false) : ExternalResource() {
    val apk: ByteArray = Random(6).nextBytes(300_000)
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    lateinit var manifestUrl: String
    private lateinit var process: Process
    val log = StringBuffer()

    override fun before() {
        val file = File.createTempFile("update", ".apk").apply { writeBytes(apk); deleteOnExit() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val args = listOfNotNull(java, "-Ddrop=once".takeIf { drop }, "stubs/UpdateServer.java", "0", file.path, "64", "2.4.6")
        process = ProcessBuilder(args).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader()
        val first = out.readLine()
        check(first?.startsWith("listening on ") == true) { "stub did not start: $first" }
        manifestUrl = first!!.removePrefix("listening on ")
        Thread { out.forEachLine { log.append(it).append('\n') } }.apply { isDaemon = true }.start()
        System.setProperty(UpdateChecker.MANIFEST_URL_PROPERTY, manifestUrl)
    }

    override fun after() {
        System.clearProperty(UpdateChecker.MANIFEST_URL_PROPERTY)
        process.destroy()
    }
}
