package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.ixveren.jiarenxia.core.model.FamilyTask

// Open/close state helpers for the pregnancy card's dropdown menu,
// the dropdown items themselves, and a helper that opens a checkup task.

private fun MutableState<Boolean>.menuOpen(): Boolean = value

/**
 * Writing this state recomposes whatever reads it.
 */
private fun MutableState<Boolean>.setMenuOpen(open: Boolean) {
    value = open
}

@Composable
private fun ColumnScope.pregnancyMenuItems(
    onAsk: () -> Unit,
    onEditDates: () -> Unit,
    onEnd: () -> Unit,
    onDelete: () -> Unit,
    menuOpenState: MutableState<Boolean>,
) {
    // Every item closes the menu before running its action, so the menu is already shut when the
    // action starts, even if that action throws.
    DropdownMenuItem(
        text = PregnancyDialogsTexts.askText,
        onClick = { menuOpenState.setMenuOpen(false); onAsk() },
    )
    DropdownMenuItem(
        text = PregnancyDialogsTexts.editDatesText,
        onClick = { menuOpenState.setMenuOpen(false); onEditDates() },
    )
    DropdownMenuItem(
        text = PregnancyDialogsTexts.endText,
        onClick = { menuOpenState.setMenuOpen(false); onEnd() },
    )
    DropdownMenuItem(
        text = PregnancyDialogsTexts.deleteText,
        onClick = { menuOpenState.setMenuOpen(false); onDelete() },
    )
}

/**
 * Only the task's id reaches the callback, which must look the task up again itself.
 */
private fun openTask(
    onOpenTask: (String) -> Unit,
    nextCheckup: FamilyTask,
) {
    onOpenTask(nextCheckup.id)
}
