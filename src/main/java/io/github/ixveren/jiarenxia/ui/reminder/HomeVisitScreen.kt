/*
 * Shows and edits the user's "go home" reminder plans, one settings group per home, plus a switch
 * for holiday nudges. HomeVisitScreen reads a nullable UI state from the view model and passes the
 * view model's actions into HomeVisitContent. HomeVisitContent holds three dialog states locally,
 * for members, interval and delete; a non-null value shows that dialog. Adding a home takes two
 * steps: the member dialog closes and opens the interval dialog with the chosen IDs, and only the
 * interval dialog's confirm calls onAddHome.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.data.HomeIntervals
import io.github.ixveren.jiarenxia.ui.mine.RowDivider
import io.github.ixveren.jiarenxia.ui.mine.SettingsGroup
import io.github.ixveren.jiarenxia.ui.mine.SettingsHint
import io.github.ixveren.jiarenxia.ui.mine.SettingsNavRow
import io.github.ixveren.jiarenxia.ui.mine.SettingsScaffold
import io.github.ixveren.jiarenxia.ui.mine.SettingsSwitchRow

@Composable
fun HomeVisitScreen(
    onBack: () -> Unit,
    viewModel: HomeVisitViewModel = hiltViewModel(),
) {
    // The lifecycle-aware collector stops gathering updates while the screen is below the STARTED
    // state.
    val homeVisitUi by viewModel.ui.collectAsStateWithLifecycle()
    // While the state is still null, the early return draws nothing, not even the scaffold or back
    // button.
    HomeVisitContent(
        state = homeVisitUi ?: return,
        onBack = onBack,
        onHolidayNudge = viewModel::setHolidayNudge,
        onAddHome = viewModel::addHome,
        onUpdateMembers = viewModel::updateMembers,
        onUpdateInterval = viewModel::updateInterval,
        onDeleteHome = viewModel::deleteHome,
    )
}

/**
 * The callbacks default to no-ops, so a caller can supply only the state and onBack.
 */
@Composable
fun HomeVisitContent(
    state: HomeVisitUi,
    onBack: () -> Unit,
    onHolidayNudge: (Boolean) -> Unit = {},
    onAddHome: (List<String>, Int) -> Unit = { _, _ -> },
    onUpdateMembers: (String, List<String>) -> Unit = { _, _ -> },
    onUpdateInterval: (String, Int) -> Unit = { _, _ -> },
    onDeleteHome: (String) -> Unit = {},
) {
    // Holds Add or Edit(row) while the member dialog is open; null hides it.
    var memberDialog by remember { mutableStateOf<MemberPick?>(null) }
    // Either Add with the chosen member IDs, or Edit with the row whose interval is changing.
    var intervalDialog by remember { mutableStateOf<IntervalPick?>(null) }
    // Holds the home awaiting delete confirmation.
    var deleteDialog by remember { mutableStateOf<HomeVisitRow?>(null) }

    SettingsScaffold(title = "回家看看", onBack = onBack) {
        state.homes.forEach { home ->
            SettingsGroup(home.label) {
                // Tapping opens the member dialog in edit mode for this home.
                SettingsNavRow(
                    Icons.Rounded.Groups,
                    "家里有谁",
                    value = home.memberValue,
                ) { memberDialog = MemberPick.Edit(home) }
                RowDivider()
                SettingsNavRow(
                    Icons.Rounded.Schedule,
                    "多久回去一次",
                    value = home.intervalLabel,
                ) { intervalDialog = IntervalPick.Edit(home) }
                RowDivider()
                // Read-only row: it has no chevron and an empty click handler.
                SettingsNavRow(
                    Icons.Rounded.History,
                    "上次回家",
                    value = home.lastVisitText,
                    showChevron = false,
                ) {}
                RowDivider()
                // Tapping only asks for confirmation; the delete happens in the dialog below.
                SettingsNavRow(
                    Icons.Rounded.Delete,
                    "不再提醒这个家",
                    showChevron = false,
                    destructive = true,
                ) { deleteDialog = home }
            }
        }
        // The explanatory hint appears only when there are no homes yet.
        if (state.homes.isEmpty()) {
            SettingsHint("选好家里有谁、多久回去一次，到时提醒你回家看看。")
        }

        SettingsGroup(null) {
            // The label switches between "add a home" and "add another home", and both start the
            // member step of the add flow.
            SettingsNavRow(
                Icons.Rounded.Add,
                if (state.homes.isEmpty()) "添加一个家" else "再添加一个家",
            ) { memberDialog = MemberPick.Add }
        }

        SettingsGroup("节前提醒") {
            SettingsSwitchRow(
                "节前提醒",
                checked = state.holidayNudge,
                onCheckedChange = onHolidayNudge,
                subtitle = "春节、中秋、国庆和家里人生日前 7 天，" +
                    "离上次回家超过半个周期时提醒一次",
            )
        }
        // This hint shows whatever the state holds.
        SettingsHint("只有“见面”记录算回过家，家里任何一位见过面都算。提醒跟随「联系家人」的开关和时间。")
        Spacer(Modifier.height(16.dp))
    }

    // Member dialog, shared by adding and editing.
    memberDialog?.let { dlg ->
        val selectableIds = state.candidates.map { it.personId }.toSet()
        // In edit mode, member IDs no longer among the candidates are dropped, so they cannot stay
        // checked invisibly. In add mode, parents are pre-checked only for the first home.
        val initialSelected = when (dlg) {
            is MemberPick.Edit ->
                dlg.row.memberIds.filter { it in selectableIds }.toSet()
            // 首次添加时预选父母
            MemberPick.Add -> if (state.homes.isEmpty()) {
                state.candidates.filter { it.isParent }.map { it.personId }.toSet()
            } else {
                emptySet()
            }
        }
        // Selection state is keyed to the dialog value, so opening it for a different pick starts
        // again from initialSelected.
        var selectedIds by remember(dlg) { mutableStateOf(initialSelected) }
        // The confirm button is disabled while nothing is checked, so a home can never be saved
        // with no members.
        val canProceed = selectedIds.isNotEmpty()
        AlertDialog(
            onDismissRequest = { memberDialog = null },
            title = {},
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // 整行可点，勾选框本身不处理点击
                    state.candidates.forEach { candidate ->
                        val selected = candidate.personId in selectedIds
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    // Toggles the candidate's ID in an immutable set. Reassigning
                                    // the set triggers recomposition.
                                    selectedIds = if (selected) {
                                        selectedIds - candidate.personId
                                    } else {
                                        selectedIds + candidate.personId
                                    }
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null onCheckedChange makes the checkbox display-only, so each tap
                            // is handled once, by the row.
                            Checkbox(checked = selected, onCheckedChange = null)
                            Text(candidate.text, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = canProceed,
                    onClick = {
                        // 按候选人顺序排列
                        val ordered = state.candidates.map { it.personId }
                            .filter { it in selectedIds }
                        when (dlg) {
                            is MemberPick.Edit -> {
                                // IDs follow candidate order, not tap order. For candidates [a, b,
                                // c] with c then a tapped, the saved list is [a, c].
                                onUpdateMembers(dlg.row.planId, ordered)
                                memberDialog = null
                            }
                            MemberPick.Add -> {
                                // The member dialog closes before the interval dialog opens,
                                // carrying the ordered IDs into the second step.
                                memberDialog = null
                                intervalDialog = IntervalPick.Add(ordered)
                            }
                        }
                    },
                ) { Text(if (dlg is MemberPick.Edit) "保存" else "下一步") }
            },
            dismissButton = {
                TextButton(onClick = { memberDialog = null }) { Text("取消") }
            },
        )
    }

    // Interval dialog. Edit mode saves as soon as an option is tapped; add mode waits for the
    // confirm button.
    intervalDialog?.let { dlg ->
        var picked by remember(dlg) {
            // New homes start at 90 days, and edits start at the home's current interval.
            mutableStateOf(
                when (dlg) {
                    is IntervalPick.Add -> 90
                    is IntervalPick.Edit -> dlg.row.intervalDays
                },
            )
        }
        AlertDialog(
            onDismissRequest = { intervalDialog = null },
            title = {},
            text = {
                Column {
                    // Options come from HomeIntervals.ALL, and each label comes from
                    // HomeIntervals.label.
                    HomeIntervals.ALL.forEach { days ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    // Editing calls onUpdateInterval and closes at once, with no
                                    // extra confirm step.
                                    if (dlg is IntervalPick.Edit) {
                                        onUpdateInterval(dlg.row.planId, days)
                                        intervalDialog = null
                                    } else {
                                        // When adding, a tap only moves the selection; nothing is
                                        // saved yet.
                                        picked = days
                                    }
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // In edit mode, the home's stored interval also marks its option as
                            // selected.
                            RadioButton(
                                selected = picked == days ||
                                    (dlg is IntervalPick.Edit && dlg.row.intervalDays == days),
                                onClick = null,
                            )
                            Text(
                                HomeIntervals.label(days),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                if (dlg is IntervalPick.Add) {
                    // Only add mode has a confirm button, which finally creates the home with the
                    // members from step one and the picked interval.
                    TextButton(
                        onClick = {
                            onAddHome(dlg.memberIds, picked)
                            intervalDialog = null
                        },
                    ) { Text("确定") }
                }
            },
            dismissButton = {
                TextButton(onClick = { intervalDialog = null }) { Text("取消") }
            },
        )
    }

    // Delete confirmation; the title includes the home's label.
    deleteDialog?.let { row ->
        AlertDialog(
            onDismissRequest = { deleteDialog = null },
            title = { Text("不再提醒回家看看${row.label}？") },
            text = { Text("已记录的“见面”不受影响，可以随时再添加。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeleteHome(row.planId)
                        deleteDialog = null
                    },
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleteDialog = null }) { Text("取消") }
            },
        )
    }
}
