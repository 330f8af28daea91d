/*
 * Shows a read-only medication summary meant to be handed to a doctor. MedDoctorScreen collects
 * the view model's UI state and passes it to MedDoctorContent together with today's date.
 * MedDoctorContent draws one card per medication, or a message when there are none. Each card asks
 * MedSchedule.summaryOf for its dosing lines relative to that date. Because the date is a
 * parameter, the content can be drawn for a fixed day without reading the clock.
 */
package io.github.ixveren.jiarenxia.ui.med

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.core.model.Medication
import io.github.ixveren.jiarenxia.domain.med.MedSchedule
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.person.cnFullDate
import java.time.LocalDate

/** 给医生看的服药说明，只读。 */
@Composable
fun MedDoctorScreen(
    onBack: () -> Unit,
    viewModel: MedDoctorViewModel = hiltViewModel(),
) {
    // Collection pauses while the screen is below the STARTED lifecycle state, so state updates
    // are not gathered off-screen.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // The date is read again on each recomposition, so it follows the device clock and time zone
    // at the moment of drawing.
    MedDoctorContent(ui, LocalDate.now(), onBack)
}

@Composable
fun MedDoctorContent(st: MedDoctorUiState, today: LocalDate, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("服药说明", style = MaterialTheme.typography.titleLarge) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            // The age is appended in full-width parentheses only when ageText is non-null;
            // otherwise the name stands alone.
            Text(st.personName + (st.ageText?.let { "（$it）" } ?: ""),
                style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            // This subtitle sets the list apart from a dose-taken log, so it appears even when the
            // list is empty.
            Text("以下为家人记录，不是服药记录", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            // An empty list shows a single message in place of cards.
            if (st.medications.isEmpty()) {
                Text("没有正在用的药", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            } else {
                st.medications.forEach { med ->
                    MedDoctorCard(med, today)
                    Spacer(Modifier.height(10.dp))
                }
            }
            // This bottom gap keeps the last card clear of the end of the scroll area.
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun MedDoctorCard(med: Medication, today: LocalDate) {
    // The summary is recomputed on every composition from the given date. mainLine is always
    // shown, while detailLine may be null and is then skipped.
    val s = MedSchedule.summaryOf(med, today)
    JrxCard(modifier = Modifier.fillMaxWidth()) {
        Text(med.name, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        Text("怎么吃：${s.mainLine}", style = MaterialTheme.typography.bodyLarge)
        s.detailLine?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        // A blank purpose is treated like null, so text made only of whitespace adds no line.
        med.purpose?.takeIf { it.isNotBlank() }?.let {
            Text("治什么：$it", style = MaterialTheme.typography.bodyLarge)
        }
        // startEpochDay counts days from 1970-01-01, so LocalDate.ofEpochDay turns it back into a
        // date before formatting.
        Text("记录的开始日期：${cnFullDate(LocalDate.ofEpochDay(med.startEpochDay))}", style = MaterialTheme.typography.bodyLarge)
        // The note follows the same rule: null or blank adds no line.
        med.note?.takeIf { it.isNotBlank() }?.let {
            Text("医嘱：$it", style = MaterialTheme.typography.bodyLarge)
        }
    }
}
