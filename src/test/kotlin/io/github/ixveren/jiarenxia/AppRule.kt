package io.github.ixveren.jiarenxia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Effects resume through the test scheduler, on the main thread, as they do in the app. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun appRule(): AppRule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/** Waits until [text] shows somewhere on the screen. */
fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** The activity's content drawn into a bitmap (captureToImage does not work under Robolectric). */
fun AppRule.saveScreen(path: String) {
    waitForIdle()
    val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Answers the system file picker the app just opened with [file]. */
fun AppRule.answerPicker(file: File) {
    waitForIdle()
    val shadow = shadowOf(activity)
    waitUntil(SLOW) { waitForIdle(); shadow.peekNextStartedActivityForResult() != null }
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}
