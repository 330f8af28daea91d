/*
 * Renders the home-screen widget from the family's reminder data and the widget colour settings,
 * and keeps it current. JrxAppWidget turns a flow of looks into Glance content. WidgetUpdater,
 * started with the app, watches the same sources and asks every placed widget to redraw after a
 * change. Dependencies come through a Hilt entry point because the system creates the widget and
 * its receiver rather than injecting them.
 */
package io.github.ixveren.jiarenxia.widget

import android.content.Context
import android.os.UserManager
import androidx.compose.runtime.collectAsState
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.data.settings.WidgetThemeMode
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.reminder.ReminderData
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import java.time.LocalDate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@EntryPoint
@InstallIn(SingletonComponent::class)
interface WidgetEntryPoint {
    fun reminderData(): ReminderData
    fun settings(): SettingsRepository
    fun lunar(): LunarCalendar
}

/** One drawing of the widget: its state as of [today], in the chosen colours. */
private data class WidgetLook(val state: WidgetState, val today: LocalDate, val mode: WidgetThemeMode, val style: JrxStyle)

/** The home-screen widget 「家事时间线」: the reminder timeline with the "我" and "恋" cards. */
class JrxAppWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val looks = looks(context)
        // Waits for the first look, so the first draw already has data; later looks replace it.
        val first = looks.first()
        provideContent {
            val look = looks.collectAsState(first).value
            JrxWidgetContent(context, look.state, look.today, look.mode, look.style)
        }
    }

    /** Before the first unlock the family's data can't be read: [WidgetState.Locked]. */
    private fun looks(context: Context): Flow<WidgetLook> {
        // A null UserManager counts as unlocked; only a definite false gives the locked look with
        // default colours.
        if (context.getSystemService(UserManager::class.java)?.isUserUnlocked == false) {
            return flowOf(WidgetLook(WidgetState.Locked, LocalDate.now(), WidgetThemeMode.SYSTEM, JrxStyle.JIASHU))
        }
        val deps = EntryPointAccessors.fromApplication(context, WidgetEntryPoint::class.java)
        val settings = deps.settings()
        // Today is re-read on each data change, not on a timer. A failure emits Error once and
        // ends this stream, but colour changes still redraw with it. combine waits until all three
        // sources have a value.
        val states = deps.reminderData().observe()
            .map { LocalDate.now().let { today -> widgetState(it, today, deps.lunar()) to today } }
            .catch { emit(WidgetState.Error to LocalDate.now()) }
        return combine(states, settings.widgetThemeMode, settings.themeStyle) { (state, today), mode, style ->
            WidgetLook(state, today, mode, style)
        }
    }
}

class JrxAppWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = JrxAppWidget()
}

/** From the app's start: a change of the family's data or of the widget's colours redraws the widgets. */
@Singleton
class WidgetUpdater @Inject constructor(
    @ApplicationContext private val context: Context,
    private val data: ReminderData,
    private val settings: SettingsRepository,
) {
    /**
     * With SupervisorJob, one failed child does not cancel the others. The scope is never
     * cancelled, so it lives as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each call launches another collector, so it should be called once.
     */
    fun start() {
        scope.launch {
            // drop(1) skips the value present at start, which the widgets already draw themselves.
            // collectLatest cancels an unfinished redraw when a newer change arrives.
            combine(data.observe(), settings.widgetThemeMode, settings.themeStyle, ::Triple)
                .distinctUntilChanged()
                .drop(1)
                .collectLatest { JrxAppWidget().updateAll(context) }
        }
    }
}
