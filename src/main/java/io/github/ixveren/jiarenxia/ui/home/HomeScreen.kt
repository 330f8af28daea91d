/*
 * Shows the family list on the home page. HomeViewModel turns the flow from ObserveFamilyOverview
 * into a StateFlow that starts as null. HomeScreen collects it with lifecycle awareness and draws
 * one row per member, with the name above and the title below. Every button and row only calls a
 * callback passed in by the caller, so navigation stays outside this screen.
 */
package io.github.ixveren.jiarenxia.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.domain.FamilyOverview
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.ui.designsystem.PageHeader
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class HomeViewModel @Inject constructor(observeOverview: ObserveFamilyOverview) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the upstream flow running for 5 seconds after the last
     * collector leaves, so a quick re-subscription, as on rotation, does not restart it. Null
     * means no overview has been emitted yet.
     */
    val overview: StateFlow<FamilyOverview?> =
        observeOverview().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}

/** Home: the family with each one's title as seen from "我". */
@Composable
fun HomeScreen(
    onAddFamily: () -> Unit,
    onMine: () -> Unit,
    onReminders: () -> Unit,
    onOpenPerson: (String) -> Unit = {},
    viewModel: HomeViewModel = hiltViewModel(),
) {
    val overview by viewModel.overview.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        PageHeader {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the free width, which pushes the two buttons to
                // the end of the row.
                Text("家人", Modifier.weight(1f))
                TextButton(onClick = onReminders) { Text("提醒") }
                TextButton(onClick = onMine) { Text("我的") }
            }
        }
        TextButton(onClick = onAddFamily, modifier = Modifier.padding(horizontal = 8.dp)) { Text("添加家人") }
        LazyColumn(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            // Before the first overview arrives, orEmpty gives an empty list, so the list shows no
            // rows. Keying on person.id ties each row's state to its person when the order
            // changes, so ids must be unique within members.
            items(overview?.members.orEmpty(), key = { it.person.id }) { m ->
                ListItem(
                    headlineContent = { Text(m.person.name) },
                    supportingContent = { Text(m.displayTitle) },
                    modifier = Modifier.clickable { onOpenPerson(m.person.id) },
                )
            }
        }
    }
}
