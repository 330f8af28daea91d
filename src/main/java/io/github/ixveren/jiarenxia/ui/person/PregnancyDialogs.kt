/*
 * Renders the pregnancy section of a person screen: a status card for the active pregnancy, a
 * history card and dialog for ended ones, a date-entry dialog, and a delete confirmation. All of
 * these composables take plain values and callbacks and write to no repository themselves; saving,
 * ending, deleting and navigation are left to the host. Each dialog keeps its own remembered UI
 * state: which date-input mode is on, the picked date, whether the date picker or the delete
 * confirmation is showing. Dates are shown through the two formatters at the end of the file, and
 * gestational text and range checks come from PregnancyMath.
 */
package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.core.model.PregnancyStatus
import io.github.ixveren.jiarenxia.data.ChecklistProgress
import io.github.ixveren.jiarenxia.domain.pregnancy.PregnancyMath
import io.github.ixveren.jiarenxia.reminder.TaskSchedule
import io.github.ixveren.jiarenxia.ui.common.JrxDatePickerDialog
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Formats month and day only, with no zero padding because the pattern uses single M and d. Used
 * for checkup dates where the year is implied.
 */
fun mdDate(d: LocalDate): String = d.format(MD_DATE)

/**
 * Full date with the year, without zero padding on month and day. The formatter vals are declared
 * at the bottom of the file but are top-level, so they are initialised with the file and not at
 * first call.
 */
fun cnFullDate(d: LocalDate): String = d.format(CN_FULL_DATE)

/** 孕期状态卡。"调整日期" / "结束" 通过 [onEditDates] / [onEnd] 回调给宿主。 */
@Composable
fun PregnancyCard(
  pregnancy: Pregnancy,
  nextCheckup: FamilyTask?,
  today: LocalDate,
  onEditDates: () -> Unit,
  onEnd: () -> Unit,
  onDelete: () -> Unit,
  onOpenTask: (taskId: String) -> Unit,
  onAddCheckup: () -> Unit,
  /** 待产包完成进度。 */
  birthBag: io.github.ixveren.jiarenxia.data.ChecklistProgress? = null,
  /** 打开待产包。 */
  onOpenBirthBag: () -> Unit = {},
  /** 标记分娩。 */
  onBirth: () -> Unit = {},
  /** 询问入口。 */
  onAsk: () -> Unit = {}
) {
  // Every callback is passed by position into PregnancyCardContent, whose parameter order differs
  // from this function's. Most are () -> Unit, so a wrong order would still compile but wire a
  // button to the wrong action.
  JrxCard(modifier = Modifier.fillMaxWidth()) {
    PregnancyCardContent(pregnancy, today, nextCheckup, onOpenTask, birthBag, onOpenBirthBag, onAddCheckup, onBirth, onAsk, onEditDates, onEnd, onDelete)
  }
}

/**
 * Lays the card out top to bottom: a title row with the overflow menu, three date lines, a
 * divider, the next-checkup and birth-bag rows, and the two action buttons.
 */
@Composable
private fun PregnancyCardContent(
    pregnancy: Pregnancy,
    today: LocalDate,
    nextCheckup: FamilyTask?,
    onOpenTask: (taskId: String) -> Unit,
    birthBag: ChecklistProgress?,
    onOpenBirthBag: () -> Unit,
    onAddCheckup: () -> Unit,
    onBirth: () -> Unit,
    onAsk: () -> Unit,
    onEditDates: () -> Unit,
    onEnd: () -> Unit,
    onDelete: () -> Unit,
) {
    Column {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("孕期")
            Spacer(Modifier.weight(1f))
            // Open/closed state of the overflow menu, kept across recompositions. Each menu item
            // sets it to false before it calls its callback, so the menu is closed even if the
            // callback opens a dialog.
            val menuOpen = remember { mutableStateOf(false) }
            Box {
                IconButton(onClick = { menuOpen.value = true }) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                ) {
                    DropdownMenuItem(text = { Text("问 AI") }, onClick = { menuOpen.value = false; onAsk() })
                    DropdownMenuItem(text = { Text("调整日期") }, onClick = { menuOpen.value = false; onEditDates() })
                    DropdownMenuItem(
                        text = { Text("结束", color = MaterialTheme.colorScheme.error) },
                        onClick = { menuOpen.value = false; onEnd() },
                    )
                    DropdownMenuItem(
                        text = { Text("删除", color = MaterialTheme.colorScheme.error) },
                        onClick = { menuOpen.value = false; onDelete() },
                    )
                }
            }
        }
        // Gestational week first, due date below it, LMP date smallest.
        Text(
            text = PregnancyMath.gestationalText(pregnancy.dueDate, today),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = PregnancyMath.dueLineText(pregnancy.dueDate, today),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The LMP line is shown only when a last-period date was recorded; a pregnancy entered by
        // due date alone has just two date lines.
        pregnancy.lmpDate?.let { lmp ->
            Spacer(Modifier.height(2.dp))
            Text(
                text = PregnancyMath.lmpLineText(lmp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        // Status rows: a label plus a tappable value; the checkup shows its date together with the delta.
        if (nextCheckup != null) {
            // The due date comes from TaskSchedule instead of a field on the task. daysUntil is
            // negative for a past date, zero for today and positive for a future one, which the
            // delta below depends on.
            val due = TaskSchedule.dueDate(nextCheckup)
            val days = TaskSchedule.daysUntil(due, today)
            Row(
                modifier = Modifier.fillMaxWidth()
                    .semantics(mergeDescendants = true) {}
                    .clickable { onOpenTask(nextCheckup.id) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("下次产检", modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium)
                // Worked cases: days = -3 shows "已逾期 3 天" in the error colour, days = 0 shows
                // "今天", days = 5 shows "5 天后". The error colour is chosen by the same days < 0
                // test further down.
                val delta = when {
                    days < 0 -> "已逾期 ${-days} 天"
                    days == 0 -> "今天"
                    else -> "$days 天后"
                }
                Text(
                    text = "${mdDate(due)} · $delta",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (days < 0) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            Text(
                text = "还没有记下次产检",
                modifier = Modifier.padding(vertical = 6.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The branches are checked in order. An empty checklist (0 of 0) is caught by the
        // totalCount == 0 branch before the equality test, so it never reads as complete. Example:
        // 3 of 7 shows "已备 3 / 7", 7 of 7 shows "都备齐了" in the primary colour.
        val (bagText, bagColor) = when {
            birthBag == null -> "还没准备" to MaterialTheme.colorScheme.onSurfaceVariant
            birthBag.totalCount == 0 -> "还没有条目" to MaterialTheme.colorScheme.onSurfaceVariant
            birthBag.checkedCount == birthBag.totalCount -> "都备齐了" to MaterialTheme.colorScheme.primary
            else -> "已备 ${birthBag.checkedCount} / ${birthBag.totalCount}" to
                    MaterialTheme.colorScheme.onSurfaceVariant
        }
        // mergeDescendants makes the label, value and arrow one accessibility node, so the row is
        // announced and tapped as a single item. The minimum height of 48dp keeps the touch target
        // usable.
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = true) {}
                .clickable { onOpenBirthBag() }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("待产包", modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium)
            Text(bagText, style = MaterialTheme.typography.bodyMedium, color = bagColor)
            Spacer(Modifier.width(6.dp))
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // These two buttons only call back to the host. Adding a checkup and marking the birth
        // both happen outside this card.
        TextButton(onClick = onAddCheckup) { Text("＋ 下次产检") }
        Spacer(Modifier.height(4.dp))
        FilledTonalButton(onClick = onBirth, modifier = Modifier.fillMaxWidth()) { Text("已出生") }
    }
}

// Pregnancy history card: lists the ended pregnancies and lets each one be opened.
@Composable
fun PregnancyHistoryCard(
    pregnancies: List<Pregnancy>,
    onOpen: (Pregnancy) -> Unit,
) {
    // Any status other than ACTIVE counts as ended, so both ENDED and BORN records are listed.
    val ended = pregnancies.filter { it.status != PregnancyStatus.ACTIVE }
    // With no ended pregnancies the composable emits nothing at all, not even an empty card.
    if (ended.isEmpty()) return
    JrxCard(modifier = Modifier.fillMaxWidth()) {
        SectionTitle("孕期记录")
        ended.forEach { p ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(p) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "预产期 ${cnFullDate(p.dueDate)}",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The end date is optional. With endedOn null only the status word is shown,
                    // e.g. "已结束" instead of "已结束 · " plus a date. The else branch gives an empty
                    // line for any other status.
                    val endText = when (p.status) {
                        PregnancyStatus.ENDED -> "已结束" + (p.endedOn?.let { " · " + cnFullDate(it) } ?: "")
                        PregnancyStatus.BORN -> "宝宝已出生" + (p.endedOn?.let { " · " + cnFullDate(it) } ?: "")
                        else -> ""
                    }
                    Text(
                        text = endText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** How the date in [PregnancyDateDialog] is entered: the due date or the last period. */
enum class PregnancyInputMode { PRE_DUE, LMP }

/**
 * Date-entry dialog for creating or editing a pregnancy. It holds the mode, the picked date and
 * the picker flag as local state and reports a due date plus an optional LMP date through onSave.
 * Save does not dismiss the dialog itself; the host decides when to remove it.
 */
@Composable
fun PregnancyDateDialog(
    title: String,
    mode: PregnancyInputMode,
    existing: Pregnancy?,
    today: LocalDate,
    onSave: (dueDate: LocalDate, lmpDate: LocalDate?) -> Unit,
    onDismiss: () -> Unit,
    initialPicked: LocalDate? = null,
) {
    // remember has no keys, so mode, existing and initialPicked are read only on first
    // composition. If they change while the dialog stays shown, the state keeps its first values.
    val inputMode = remember { mutableStateOf(mode) }
    // Starting date: initialPicked if given, otherwise the stored date that matches the starting
    // mode. It can be null, for example a new pregnancy or LMP mode on a record without an LMP
    // date, and then the date row reads "选择日期".
    val picked = remember {
        mutableStateOf(
            initialPicked ?: when (mode) {
                PregnancyInputMode.PRE_DUE -> existing?.dueDate
                PregnancyInputMode.LMP -> existing?.lmpDate
            },
        )
    }
    val showPicker = remember { mutableStateOf(false) }

    // (due date, LMP date) derived from the picked date in the current input mode
    val derived: Pair<LocalDate, LocalDate?>? = picked.value?.let { date ->
        when (inputMode.value) {
            // In due-date mode the picked date is the due date and the stored LMP is carried over
            // unchanged. With no existing record this gives a null LMP.
            PregnancyInputMode.PRE_DUE -> date to existing?.lmpDate
            // In LMP mode the due date is computed from the picked date, and the picked date is
            // kept as the LMP.
            PregnancyInputMode.LMP -> PregnancyMath.dueFromLmp(date) to date
        }
    }
    // valid is false whenever no date is picked, which keeps the save button disabled. In LMP mode
    // the second value of derived is the picked date itself, so the non-null assertion below has a
    // value to work with.
    val valid = derived?.let { (due, lmp) ->
        when (inputMode.value) {
            PregnancyInputMode.PRE_DUE -> PregnancyMath.isDueInValidRange(due, today)
            PregnancyInputMode.LMP -> PregnancyMath.isLmpInValidRange(lmp!!, today)
        }
    } ?: false

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { derived?.let { (due, lmp) -> onSave(due, lmp) } }, enabled = valid) {
                // Clicking save passes the already derived pair, so what gets saved is the same
                // due date and LMP that the hint line shows.
                Text("保存")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { pregnancyDateDialogContent(derived, valid, today, existing, inputMode, picked, showPicker) },
    )

    // The picker opens on the current picked date. Choosing a date updates picked and closes the
    // picker, which recomputes derived and valid on the next composition. Cancelling only closes
    // it.
    if (showPicker.value) {
        JrxDatePickerDialog(
            picked.value,
            { date -> picked.value = date; showPicker.value = false },
            { showPicker.value = false },
        )
    }
}

// Content of the pregnancy date dialog: the input-mode radio options, the picked date row and
// the hint text.
@Composable
private fun pregnancyDateDialogContent(
    derived: Pair<LocalDate, LocalDate?>?,
    valid: Boolean,
    today: LocalDate,
    existing: Pregnancy?,
    inputMode: MutableState<PregnancyInputMode>,
    picked: MutableState<LocalDate?>,
    showPicker: MutableState<Boolean>,
) {
    // This composable only shows state and flips it through the MutableState holders it is given.
    // Validation and deriving the dates stay in PregnancyDateDialog.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 输入方式：二选一
        Row(verticalAlignment = Alignment.CenterVertically) {
            val selected = inputMode.value == PregnancyInputMode.PRE_DUE
            // Both the radio button and its label call the same mode switch, so tapping either
            // selects the option.
            RadioButton(
                selected = selected,
                onClick = { selectPreDueMode(existing, inputMode, picked) },
            )
            Text(
                "填预产期",
                modifier = Modifier.clickable { selectPreDueMode(existing, inputMode, picked) },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val selected = inputMode.value == PregnancyInputMode.LMP
            RadioButton(
                selected = selected,
                onClick = { selectLmpMode(existing, inputMode, picked) },
            )
            Text("填末次月经", modifier = Modifier.clickable { selectLmpMode(existing, inputMode, picked) })
        }

        Spacer(Modifier.height(8.dp))

        // 日期 picker 的触发行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = true) { }
                .clickable { showPicker.value = true }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row label follows the mode, because the same picked date means a due date in one
            // mode and a last-period start in the other.
            Text(
                if (inputMode.value == PregnancyInputMode.PRE_DUE) "预产期" else "末次月经第一天",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                picked.value?.let { cnFullDate(it) } ?: "选择日期",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.width(6.dp))
            Icon(
                Icons.Rounded.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        // 实时算周 / 越界提示
        if (derived != null) {
            // Derived hint: in LMP mode it also shows the computed due date, since the user did
            // not enter it directly. In due-date mode only the current gestational week is shown.
            if (valid) {
                val currentText = "现在${PregnancyMath.gestationalText(derived.first, today)}"
                val line = when (inputMode.value) {
                    PregnancyInputMode.PRE_DUE -> currentText
                    PregnancyInputMode.LMP -> "预产期 ${cnFullDate(derived.first)} · $currentText"
                }
                Text(
                    line,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The range messages are fixed text chosen by mode. The actual bounds are whatever
                // PregnancyMath's range checks enforce.
                Text(
                    when (inputMode.value) {
                        PregnancyInputMode.PRE_DUE -> "预产期要在 6 周前到 40 周后之间"
                        PregnancyInputMode.LMP -> "末次月经要在 46 周前到今天之间"
                    },
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Fixed note shown in both modes, below any hint or error line.
        Text(
            "孕周按预产期倒推 280 天计算，以医院产检为准。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Switching the mode keeps the picked date; it is then read in the new mode (see PregnancyDateDialog). */
private fun selectPreDueMode(
    existing: Pregnancy?,
    inputMode: MutableState<PregnancyInputMode>,
    picked: MutableState<LocalDate?>,
) {
    // Only the mode changes. A date picked as an LMP is then read as a due date, which can move
    // the shown week and the validity straight away.
    inputMode.value = PregnancyInputMode.PRE_DUE
}

/**
 * Mirror of selectPreDueMode: it switches to LMP mode and keeps the picked date, which is now read
 * as the first day of the last period.
 */
private fun selectLmpMode(
    existing: Pregnancy?,
    inputMode: MutableState<PregnancyInputMode>,
    picked: MutableState<LocalDate?>,
) {
    inputMode.value = PregnancyInputMode.LMP
}

// History dialog for a past pregnancy: its dates, babies, checkups and checklists, and a delete
// action that asks for confirmation first.
@Composable
fun PregnancyHistoryDialog(
    pregnancy: Pregnancy,
    tasks: List<FamilyTask>,
    today: LocalDate,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    birthBag: ChecklistProgress? = null,
    onOpenBirthBag: (ChecklistProgress) -> Unit = {},
    babyNames: List<String> = emptyList(),
    onAppendBirth: () -> Unit = {},
    postnatal: ChecklistProgress? = null,
    onOpenPostnatal: (ChecklistProgress) -> Unit = {},
) {
    // Controls the confirmation step. Delete in the history dialog only sets this flag, and
    // onDelete runs only after the second dialog confirms.
    var showDelete by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("历史任务") },
        text = {
            PregnancyHistoryContent(
                pregnancy, babyNames, tasks, birthBag, postnatal,
                onDismiss, onAppendBirth, onOpenBirthBag, onOpenPostnatal,
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        dismissButton = {
            TextButton(onClick = { showDelete = true }) {
                Icon(Icons.Filled.Delete, contentDescription = null)
                Text("删除")
            }
        },
    )

    // The confirmation is composed after the history dialog, so it shows on top of it. Confirming
    // clears the flag before calling onDelete; cancelling only clears the flag.
    if (showDelete) {
        PregnancyDeleteDialog(
            onConfirm = {
                showDelete = false
                onDelete()
            },
            onDismiss = { showDelete = false },
        )
    }
}

/** Asks before a pregnancy record and its checkups are deleted. */
@Composable
fun PregnancyDeleteDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除这条孕期记录？") },
        text = { Text("它的产检事项也一起删除，删除后不能恢复。") },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("删除", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

// Content of the pregnancy history dialog: due date, last period, status, baby
// names, the check-up list and the birth-bag and postnatal checklist buttons.
@Composable
private fun PregnancyHistoryContent(
    pregnancy: Pregnancy,
    babyNames: List<String>,
    tasks: List<FamilyTask>,
    birthBag: ChecklistProgress?,
    postnatal: ChecklistProgress?,
    onDismiss: () -> Unit,
    onAppendBirth: () -> Unit,
    onOpenBirthBag: (ChecklistProgress) -> Unit,
    onOpenPostnatal: (ChecklistProgress) -> Unit
) {
    // The content scrolls, because a record with many checkups plus the checklist buttons can be
    // taller than the dialog allows.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("预产期 ${cnFullDate(pregnancy.dueDate)}", style = MaterialTheme.typography.bodyMedium)
        pregnancy.lmpDate?.let { lmp ->
            Text("末次月经 ${cnFullDate(lmp)}", style = MaterialTheme.typography.bodyMedium)
        }
        // With endedOn null the line ends right after the status words, because orEmpty turns the
        // missing date into an empty string. An ACTIVE record shows no status line here.
        when (pregnancy.status) {
            PregnancyStatus.ENDED -> Text(
                "已结束于${pregnancy.endedOn?.let { " ${cnFullDate(it)}" }.orEmpty()}",
                style = MaterialTheme.typography.bodyMedium
            )

            PregnancyStatus.BORN -> Text(
                "宝宝出生于${pregnancy.endedOn?.let { " ${cnFullDate(it)}" }.orEmpty()}",
                style = MaterialTheme.typography.bodyMedium
            )

            PregnancyStatus.ACTIVE -> Unit
        }
        // Baby names and the add-baby button appear only for BORN records. The names line is left
        // out when the list is empty, but the button still shows.
        if (pregnancy.status == PregnancyStatus.BORN) {
            if (babyNames.isNotEmpty()) {
                Text(
                    "宝宝：${babyNames.joinToString("、")}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // This dialog is dismissed before the host's callback runs, so the next screen or
            // dialog does not open on top of it. The two checklist buttons below follow the same
            // order.
            TextButton(onClick = {
                onDismiss()
                onAppendBirth()
            }) { Text("再添一个宝宝") }
        }
        Spacer(Modifier.height(8.dp))
        Text("产检", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        if (tasks.isEmpty()) {
            Text(
                "没有产检记录",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            tasks.forEach { task ->
                val due = TaskSchedule.dueDate(task)
                // done is checked before archived, so a task that is both done and archived shows
                // "已办". Only a task that is neither shows "未完成".
                val status = when {
                    task.done -> "已办"
                    task.archived -> "已归档"
                    else -> "未完成"
                }
                Text(
                    "${task.title} · ${mdDate(due)} · $status",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // Each checklist section is shown only when progress is supplied. The button passes that
        // same progress object back, so the host knows which checklist to open.
        birthBag?.let { bag ->
            Spacer(Modifier.height(8.dp))
            Text("待产包", style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = {
                onDismiss()
                onOpenBirthBag(bag)
            }) {
                Text("查看待产包（已备 ${bag.checkedCount} / ${bag.totalCount}）")
            }
        }
        postnatal?.let { checklist ->
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = {
                onDismiss()
                onOpenPostnatal(checklist)
            }) { Text("查看出生后要办的事（已办 ${checklist.checkedCount} / ${checklist.totalCount}）") }
        }
    }
}

/**
 * Formatters used by mdDate and cnFullDate; shared for the whole file instead of being created for
 * each call.
 */
private val MD_DATE = DateTimeFormatter.ofPattern("M月d日")
private val CN_FULL_DATE = DateTimeFormatter.ofPattern("yyyy年M月d日")
