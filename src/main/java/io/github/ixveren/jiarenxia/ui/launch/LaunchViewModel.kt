/*
 * Answers the two questions that choose the first screen after launch. hasSelf first asks DemoSeed
 * to seed for the build's demo role, then reports whether a self person exists. introSeen reads
 * the stored intro flag once. Both are suspend functions, so the caller runs them in a coroutine.
 */
package io.github.ixveren.jiarenxia.ui.launch

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.BuildConfig
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.data.demo.DemoSeed
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.first

@HiltViewModel
class LaunchViewModel @Inject constructor(
    private val family: FamilyRepository,
    private val settings: SettingsRepository,
    private val demoSeed: DemoSeed,
) : ViewModel() {
    /** A demo build seeds its family first; with no demo role nothing is seeded. */
    suspend fun hasSelf(): Boolean {
        // Seeding runs before the self lookup on the next line, so a self person created by the
        // seed is already seen on this same launch.
        demoSeed.seedIfEmpty(BuildConfig.DEMO_ROLE)
        return family.self() != null
    }
    /**
     * first() suspends until the settings flow emits, then takes that one value and stops
     * collecting.
     */
    suspend fun introSeen(): Boolean = settings.introSeen.first()
}
