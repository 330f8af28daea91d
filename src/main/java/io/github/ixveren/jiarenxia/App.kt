package io.github.ixveren.jiarenxia

import android.app.Application
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import io.github.ixveren.jiarenxia.reminder.ReminderScheduler
import io.github.ixveren.jiarenxia.widget.WidgetUpdater
import javax.inject.Inject

// Long form: no Hilt Gradle plugin to rewrite the superclass.
@HiltAndroidApp(Application::class)
class App : Hilt_App(), Configuration.Provider {
    @Inject lateinit var reminders: ReminderScheduler
    @Inject lateinit var widgets: WidgetUpdater

    override fun onCreate() {
        super.onCreate()
        reminders.start()
        widgets.start()
    }

    /** The widget's Glance sessions run on WorkManager, which starts on first use from this (no merged initializer). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
