package io.github.ixveren.jiarenxia

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

// Long form: no Hilt Gradle plugin to rewrite the superclass.
@HiltAndroidApp(Application::class)
class App : Hilt_App()
