/*
 * Hosts the whole Compose UI and the NFC tap switches for its pages. On first creation it hands
 * the launch intent to the navigation view model, and later intents go to the same view model. It
 * starts an update check, then reads theme, style, font scale and elder mode from settings to
 * choose between the two navigation graphs. After a call started from the app, it writes a contact
 * log that notes the questions answered. Tap pages turn NFC reader mode and the preferred
 * card-emulation service on and off through the two public methods.
 */
package io.github.ixveren.jiarenxia

import android.content.ComponentName
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import io.github.ixveren.jiarenxia.core.model.ContactLog
import io.github.ixveren.jiarenxia.data.AppEvents
import io.github.ixveren.jiarenxia.data.db.PersonDao
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.data.settings.ThemeMode
import io.github.ixveren.jiarenxia.data.update.UpdateChecker
import io.github.ixveren.jiarenxia.navigation.AppNavHost
import io.github.ixveren.jiarenxia.navigation.AppNavViewModel
import io.github.ixveren.jiarenxia.navigation.ElderNavHost
import io.github.ixveren.jiarenxia.nfc.TapApduService
import io.github.ixveren.jiarenxia.ui.common.PostCallPromptEffect
import io.github.ixveren.jiarenxia.ui.mine.UpdatePromptHost
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import io.github.ixveren.jiarenxia.ui.theme.JrxTheme
import javax.inject.Inject
import kotlinx.coroutines.launch

// Long form: no Hilt Gradle plugin to rewrite the superclass.
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var settings: SettingsRepository
    @Inject lateinit var updateChecker: UpdateChecker
    @Inject lateinit var appEvents: AppEvents
    @Inject lateinit var personDao: PersonDao
    /**
     * Obtained through viewModels(), so it outlives a configuration change; pending person, task,
     * tab and share requests held in it are not lost when the activity is recreated.
     */
    private val appNav: AppNavViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its view model, whose requests were taken from this intent already.
        if (savedInstanceState == null) appNav.handle(intent)
        // Each app start checks for a new version when due; UpdatePromptHost shows what it finds.
        lifecycleScope.launch { updateChecker.autoCheckIfDue() }
        setContent {
            // Each collectAsState default is shown until the settings flow first emits; for
            // example, fontScale starts at 1f, which is unscaled.
            val mode by settings.themeMode.collectAsState(ThemeMode.SYSTEM)
            val style by settings.themeStyle.collectAsState(JrxStyle.JIASHU)
            val fontScale by settings.fontScaleFactor.collectAsState(1f)
            // Null until read, so neither graph starts before the setting is known.
            val elderMode by settings.elderMode.collectAsState(null)
            JrxTheme(mode, style, fontScale) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // While elderMode is still null, neither graph is composed, but
                    // UpdatePromptHost below is still placed on the surface.
                    when (elderMode) {
                        true -> ElderNavHost(
                            appNav, appNav.pendingPersonId, appNav::consumePerson,
                            appNav.pendingTaskId, appNav::consumeTask, appNav.pendingTab, appNav::consumeTab,
                            appNav.pendingShareUri, appNav::consumeShareUri, appNav.pendingShareText, appNav::consumeShareText,
                        )
                        false -> AppNavHost(appNav = appNav)
                        // Nothing is drawn here until the elder-mode setting has been read.
                        null -> {}
                    }
                    UpdatePromptHost()
                }
                // The callback gets the prompt and the ids of the questions answered. For example,
                // with questions q1 "A" and q2 "B" and answered = {q2}, the note becomes "B". With
                // several answers the texts are joined by "；", and with no answers the note is
                // null.
                PostCallPromptEffect(appEvents) { prompt, answered ->
                    // The contact is logged with the questions that were asked in it.
                    val asked = prompt.oneTimeQuestions.filter { it.id in answered }.joinToString("；") { it.text }
                    // logContact is a suspend call, so it is launched in the activity's lifecycle
                    // scope and not run inside composition.
                    lifecycleScope.launch {
                        // The answered ids go to the DAO together with the log, so the answers are
                        // stored with the contact they belong to.
                        personDao.logContact(ContactLog(personId = prompt.personId, atMillis = prompt.atMillis, note = asked.ifEmpty { null }), answered)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return this newest one and not
        // the launch intent.
        setIntent(intent)
        // Each intent that arrives while the activity is alive is handled here; onCreate handles
        // only the one that started it.
        appNav.handle(intent)
    }

    /** 碰一碰读卡端：NFC 读卡模式把碰到的标签交给 [onTag]；null 时关掉读卡模式。 */
    fun setTapReader(onTag: ((Tag) -> Unit)?) {
        // On a device with no NFC adapter, the call does nothing.
        val nfc = NfcAdapter.getDefaultAdapter(this) ?: return
        if (onTag == null) nfc.disableReaderMode(this)
        else nfc.enableReaderMode(this, { onTag(it) }, READER_FLAGS, null)
    }

    /** 碰一碰卡片端：本页在前台时优先由 [TapApduService] 应答。 */
    fun setTapCard(on: Boolean) {
        val nfc = NfcAdapter.getDefaultAdapter(this) ?: return
        val emulation = CardEmulation.getInstance(nfc)
        // The preference applies only while this activity is in the foreground, so callers switch
        // it off when the tap page goes away.
        if (on) emulation.setPreferredService(this, ComponentName(this, TapApduService::class.java))
        else emulation.unsetPreferredService(this)
    }

    private companion object {
        /**
         * Reader mode polls only NFC-A and NFC-B tags, and skips the platform's NDEF check so the
         * tag reaches the callback directly.
         */
        const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
    }
}
