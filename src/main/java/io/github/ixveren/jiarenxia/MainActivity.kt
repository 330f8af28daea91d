package io.github.ixveren.jiarenxia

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
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.data.settings.ThemeMode
import io.github.ixveren.jiarenxia.data.update.UpdateChecker
import io.github.ixveren.jiarenxia.navigation.AppNavHost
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
            }
        }
    }
}
