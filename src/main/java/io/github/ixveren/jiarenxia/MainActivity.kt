package io.github.ixveren.jiarenxia

import android.content.ComponentName
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each app start checks for a new version when due; UpdatePromptHost shows what it finds.
        lifecycleScope.launch { updateChecker.autoCheckIfDue() }
        setContent {
            val mode by settings.themeMode.collectAsState(ThemeMode.SYSTEM)
            val style by settings.themeStyle.collectAsState(JrxStyle.JIASHU)
            val fontScale by settings.fontScaleFactor.collectAsState(1f)
            JrxTheme(mode, style, fontScale) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppNavHost()
                    UpdatePromptHost()
                }
                PostCallPromptEffect(appEvents) { prompt, answered ->
                    // The contact is logged with the questions that were asked in it.
                    val asked = prompt.oneTimeQuestions.filter { it.id in answered }.joinToString("；") { it.text }
                    lifecycleScope.launch {
                        personDao.logContact(ContactLog(personId = prompt.personId, atMillis = prompt.atMillis, note = asked.ifEmpty { null }), answered)
                    }
                }
            }
        }
    }

    /** 碰一碰读卡端：NFC 读卡模式把碰到的标签交给 [onTag]；null 时关掉读卡模式。 */
    fun setTapReader(onTag: ((Tag) -> Unit)?) {
        val nfc = NfcAdapter.getDefaultAdapter(this) ?: return
        if (onTag == null) nfc.disableReaderMode(this)
        else nfc.enableReaderMode(this, { onTag(it) }, READER_FLAGS, null)
    }

    /** 碰一碰卡片端：本页在前台时优先由 [TapApduService] 应答。 */
    fun setTapCard(on: Boolean) {
        val nfc = NfcAdapter.getDefaultAdapter(this) ?: return
        val emulation = CardEmulation.getInstance(nfc)
        if (on) emulation.setPreferredService(this, ComponentName(this, TapApduService::class.java))
        else emulation.unsetPreferredService(this)
    }

    private companion object {
        const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
    }
}
