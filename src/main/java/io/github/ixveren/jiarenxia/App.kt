package io.github.ixveren.jiarenxia

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import io.github.ixveren.jiarenxia.reminder.ReminderScheduler
import javax.inject.Inject

// Long form: no Hilt Gradle plugin to rewrite the superclass.
@HiltAndroidApp(Application::class)
class App : Hilt_App() {
    @Inject lateinit var reminders: ReminderScheduler

    override fun onCreate() {
        super.onCreate()
        reminders.start()
    }
}
