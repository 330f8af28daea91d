/*
 * Shows the family as rows of person cards, one row per generation, filtered to a chosen branch.
 * GraphViewModel combines the overview with the selected branch, which select changes. For each
 * pair it lists the available branches and builds the rows with generationRows. generationRows
 * uses FamilyTies.generations from "我" and orders rows eldest first. Within a row each person is
 * followed directly by any spouse in the same row. GraphScreen renders the chips and rows, and
 * tapping a card hands the person id to onOpenPerson.
 */
package io.github.ixveren.jiarenxia.ui.graph

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.domain.FamilyOverview
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.PersonOverview
import io.github.ixveren.jiarenxia.reminder.FamilyTies
import io.github.ixveren.jiarenxia.ui.designsystem.ChipTone
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.designsystem.TitleChip
import io.github.ixveren.jiarenxia.ui.mine.SettingsScaffold
import io.github.ixveren.jiarenxia.ui.share.ShareScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** The branch chips, the chosen [branch] and its people by generation, eldest row first. */
data class GraphUi(
    val branches: List<GraphBranch> = emptyList(),
    val branch: GraphBranch = GraphBranch.ALL,
    val rows: List<List<PersonOverview>> = emptyList(),
)

@HiltViewModel
class GraphViewModel @Inject constructor(observeOverview: ObserveFamilyOverview) : ViewModel() {
    /**
     * Starts at ALL. The value is not checked against the available branches, so it is kept even
     * if that branch's root disappears.
     */
    private val branch = MutableStateFlow(GraphBranch.ALL)
    /**
     * Either a new overview or a new branch recomputes everything, including the available chips.
     */
    val ui: StateFlow<GraphUi> = combine(observeOverview(), branch) { ov, b ->
        GraphUi(GraphBranches.available(ov), b, generationRows(ov, b))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GraphUi())

    fun select(b: GraphBranch) { branch.value = b }
}

/**
 * The people of [branch] (everyone for [GraphBranch.ALL], else [ShareScope.preset]) in one row per generation
 * as counted from "我" (a parent one above its child), eldest first, spouses side by side. People not linked to
 * "我" have no generation and are left out.
 */
private fun generationRows(ov: FamilyOverview, branch: GraphBranch): List<List<PersonOverview>> {
    // Without "我" no generations can be counted and the graph shows no rows.
    val gen = FamilyTies.generations(ov.self?.person?.id ?: return emptyList(), ov.relationships)
    // ALL uses every person that has a generation. Other branches use ShareScope.preset's id set,
    // narrowed on the next line to people that also have a generation.
    val ids = if (branch == GraphBranch.ALL) gen.keys else ShareScope.preset(ov, branch)
    val spouses = ov.relationships.filter { it.type == RelationshipType.SPOUSE }
    // Sorting keys in reverse puts the highest generation first. With a parent at 1, "我" at 0 and
    // a child at -1, the rows come out parent, "我", child. Within a row, order follows gen.keys.
    return gen.keys.filter { it in ids }.groupBy { gen.getValue(it) }.toSortedMap(reverseOrder()).values.map { row ->
        val placed = linkedSetOf<String>()
        row.forEach { id ->
            if (placed.add(id)) spouses.forEach { s ->
                val other = if (s.sourcePersonId == id) s.targetPersonId else s.sourcePersonId.takeIf { s.targetPersonId == id }
                // A partner in another generation, or outside the branch, is not pulled into this
                // row.
                if (other != null && other in row) placed += other
            }
        }
        // Ids with no entry in byId are dropped from the row.
        placed.mapNotNull { ov.byId[it] }
    }
}

/** 家庭关系图：分支 chips；选中分支的家人一辈一行（长辈在上，行宽可横向滑动），点人打开其页面。 */
@Composable
fun GraphScreen(onBack: () -> Unit, onOpenPerson: (String) -> Unit, viewModel: GraphViewModel = hiltViewModel()) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    SettingsScaffold(title = "家庭关系图", onBack = onBack) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only branches from available get a chip, and the selected one is drawn checked.
            ui.branches.forEach { b -> FilterChip(selected = b == ui.branch, onClick = { viewModel.select(b) }, label = { Text(b.label) }) }
        }
        ui.rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                row.forEach { m ->
                    JrxCard(onClick = { onOpenPerson(m.person.id) }) {
                        Text(m.person.name, style = MaterialTheme.typography.titleSmall)
                        // The chip shows the displayTitle the overview computed for this person.
                        TitleChip(m.displayTitle, ChipTone.OTHER)
                    }
                }
            }
        }
    }
}
