/*
 * Builds the add-family entry screen from a list of QuickEntry items. AddFamilyScreen observes the
 * view model's uiState and passes its entries and the caller's callbacks to AddFamilyContent,
 * which depends only on its parameters. The onboarding flag switches the layout: it drops the top
 * bar, the more-section entries and the graph card, and adds a header and a bottom done button.
 * Entries are grouped into regular, more-section and trailing lists, each laid out two per row by
 * EntryRow. Each cell is a QuickEntryCard that sends taps on enabled entries to onEntry, dims
 * disabled ones, and can offer an onHint button.
 */
package io.github.ixveren.jiarenxia.ui.addfamily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Elderly
import androidx.compose.material.icons.rounded.ElderlyWoman
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Man
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Woman
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.designsystem.PageHeader
import io.github.ixveren.jiarenxia.ui.designsystem.jrxActionShape

/**
 * 添加家人入口页：快捷入口卡（条件满足可点，其余置灰）+ 更多分区 + 亲缘图谱入口。
 */
@Composable
fun AddFamilyScreen(
    onboarding: Boolean,
    onEntry: (QuickEntry) -> Unit,
    onHint: (QuickEntry) -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
    onOpenGraph: () -> Unit = {},
    viewModel: AddFamilyViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new uiState emission recomposes the content with the new entries.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    AddFamilyContent(
        entries = state.entries,
        onboarding = onboarding,
        onEntry = onEntry,
        onHint = onHint,
        onDone = onDone,
        onBack = onBack,
        onOpenGraph = onOpenGraph,
    )
}

/**
 * Takes the entries as a plain list instead of the view model, so it can be driven directly with
 * any list.
 */
@Composable
internal fun AddFamilyContent(
    entries: List<QuickEntry>,
    onboarding: Boolean,
    onEntry: (QuickEntry) -> Unit,
    onHint: (QuickEntry) -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
    onOpenGraph: () -> Unit = {},
) {
    // The Scaffold's padding is applied to the Column below so the content clears whichever bar is
    // shown.
    Scaffold(
        topBar = {
            if (!onboarding) {
                TopAppBar(
                    title = AddFamilyScreenSingletons.titleText,
                    navigationIcon = {
                        IconButton(onClick = onBack, content = AddFamilyScreenSingletons.backIcon)
                    },
                )
            }
        },
        bottomBar = {
            if (onboarding) {
                // navigationBarsPadding is applied before the 16dp padding, so the button sits
                // above the system navigation bar and keeps a 16dp margin.
                Button(
                    onClick = onDone,
                    shape = jrxActionShape(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(16.dp),
                    content = AddFamilyScreenSingletons.doneButtonText,
                )
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (onboarding) {
                // The header appears only in onboarding, where no top bar provides a title.
                PageHeader { AddFamilyScreenSingletons.onboardingHeader() }
            }
            // In onboarding every moreSection entry is dropped first, so the more-section list
            // below is always empty and its heading never shows.
            val rendered = if (onboarding) entries.filter { !it.moreSection } else entries
            // Regular entries are those flagged as neither moreSection nor trailing.
            val regular = rendered.filter { !it.moreSection && !it.trailing }
            val moreSection = rendered.filter { it.moreSection }
            // An entry flagged both moreSection and trailing is left out of regular but lands in
            // both of the next two lists.
            val trailingEntries = rendered.filter { it.trailing }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // chunked(2) pairs entries row by row, so for example 5 regular entries give rows
                // of 2, 2 and 1, and an empty list adds no rows.
                regular.chunked(2).forEach { rowItems -> item { EntryRow(rowItems, onEntry, onHint) } }
                if (moreSection.isNotEmpty()) {
                    // The heading item is added only when there is at least one more-section
                    // entry, so no empty heading is shown.
                    item(content = AddFamilyScreenSingletons.moreRelativesHeader)
                    moreSection.chunked(2).forEach { rowItems -> item { EntryRow(rowItems, onEntry, onHint) } }
                }
                // Trailing entries always come after the more-section block, whatever their order
                // in the source list.
                trailingEntries.chunked(2).forEach { rowItems -> item { EntryRow(rowItems, onEntry, onHint) } }
                // The graph card is the last item and is shown only outside onboarding.
                if (!onboarding) item {
                    // 亲缘图谱入口：与快捷入口并列。
                    JrxCard(
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        onClick = onOpenGraph,
                        content = AddFamilyScreenSingletons.graphEntryContent,
                    )
                }
            }
        }
    }
}

@Composable
private fun EntryRow(rowItems: List<QuickEntry>, onEntry: (QuickEntry) -> Unit, onHint: (QuickEntry) -> Unit) {
    // Giving the Row its minimum intrinsic height lets each card's fillMaxHeight stretch to the
    // taller cell, so both cards in a pair have equal height.
    Row(
        Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each cell takes weight 1f, so a pair splits the width evenly. The lone-cell Spacer below
        // takes the other half.
        rowItems.forEach { entry ->
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                QuickEntryCard(entry, onEntry, onHint)
            }
        }
        // 单格行占位，避免卡片被拉伸成整行。
        if (rowItems.size == 1) Spacer(Modifier.weight(1f))
    }
}

/**
 * A disabled card passes a null onClick, so the "去添加" button is its only tappable element.
 */
@Composable
private fun QuickEntryCard(entry: QuickEntry, onEntry: (QuickEntry) -> Unit, onHint: (QuickEntry) -> Unit) {
    // 条件尚未达成的快捷入口置灰可见（可发现性），点击无动作；hint 徽章仅在未达成且带提示时呈现。
    JrxCard(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .alpha(if (entry.enabled) 1f else 0.5f),
        onClick = if (entry.enabled) ({ onEntry(entry) }) else null,
    ) {
        // A 40dp circular badge with the 22dp icon centred inside it.
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.secondaryContainer,
            modifier = Modifier.size(40.dp),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The icon is chosen by exact label match, so a label that is not in entryIcon's
                // list gets the FamilyRestroom fallback.
                Icon(
                    entryIcon(entry.label),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(entry.label, style = MaterialTheme.typography.titleSmall)
        // Nothing under the label appears for enabled entries, even if they carry a hint.
        if (!entry.enabled && entry.hint != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                entry.hint,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The "go add" button needs non-empty hintRoles as well, so a disabled entry with a
            // hint but no roles shows only the hint text.
            if (entry.hintRoles.isNotEmpty()) {
                // onHint receives the whole entry, so the caller can read its hintRoles.
                TextButton(onClick = { onHint(entry) }, content = AddFamilyScreenSingletons.goAddButtonText)
            }
        }
    }
}

/** 按快捷入口 label 取专属图标；未覆盖兜底 FamilyRestroom。 */
private fun entryIcon(label: String): ImageVector = when (label) {
    "奶奶", "姥姥" -> Icons.Rounded.ElderlyWoman
    "爷爷", "姥爷" -> Icons.Rounded.Elderly
    "母亲" -> Icons.Rounded.Woman
    "父亲" -> Icons.Rounded.Man
    "子女" -> Icons.Rounded.ChildCare
    "配偶" -> Icons.Rounded.Favorite
    "兄弟姐妹" -> Icons.Rounded.Groups
    "其他亲属" -> Icons.Rounded.PersonAdd
    else -> Icons.Rounded.FamilyRestroom
}
