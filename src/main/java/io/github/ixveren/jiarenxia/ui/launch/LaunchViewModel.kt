package io.github.ixveren.jiarenxia.ui.launch

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.first

@HiltViewModel
class LaunchViewModel @Inject constructor(
    private val family: FamilyRepository,
    private val settings: SettingsRepository,
) : ViewModel() {
    suspend fun hasSelf(): Boolean = family.self() != null
    suspend fun introSeen(): Boolean = settings.introSeen.first()
}
