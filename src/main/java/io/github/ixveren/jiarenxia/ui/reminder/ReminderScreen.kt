/*
 * Shows the family reminder timeline and its actions. ReminderViewModel combines ReminderData's
 * snapshot with the banners dismissed in this session and rebuilds the timeline through
 * timelineItems as of today. ReminderScreen splits that timeline into past and upcoming rows and
 * opens dialogs for new tasks, contact notes, blessings and calendar export. Writes go to the DAOs
 * in viewModelScope and reach the screen only through the observed snapshot. Export takes two
 * steps: the chosen range waits in screen state while the system file picker runs, and the picked
 * Uri then feeds ReminderIcs on the IO dispatcher.
 */
package io.github.ixveren.jiarenxia.ui.reminder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.ContactLog
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.reminder.BirthdayRow
import io.github.ixveren.jiarenxia.reminder.ReminderCategory
import io.github.ixveren.jiarenxia.reminder.ReminderData
import io.github.ixveren.jiarenxia.reminder.ReminderRows
import io.github.ixveren.jiarenxia.reminder.ReminderSnapshot
import io.github.ixveren.jiarenxia.reminder.TaskSchedule
import io.github.ixveren.jiarenxia.ui.common.JrxDatePickerDialog
import java.time.LocalDate
import java.time.ZonedDateTime
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import io.github.ixveren.jiarenxia.ui.reminder.ReminderScreenSingletons as Slots

/** An open family task at its due date. */
data class TaskRow(val taskId: String, val title: String, val dueDate: LocalDate)

/** A tinted notice at the top of the timeline. */
@Composable
fun WarningBanner(icon: ImageVector, text: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, because the banner text beside it carries the
        // meaning.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.error)
        Text(text, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Every row of the timeline as of [from]: each yearly date at its next occurrence, the open tasks, the tomb days. */
fun timelineItems(s: ReminderSnapshot, from: LocalDate, lunar: LunarCalendar): List<TimelineItem> = (
    ReminderRows.birthdays(s, from, lunar).map { TimelineItem.Bday(it) } +
        ReminderRows.dates(s, from, lunar).map { TimelineItem.DateItem(it) } +
        s.tasks.filter { !it.done }.map { TimelineItem.Task(TaskRow(it.id, it.title, TaskSchedule.dueDate(it))) } +
        (if (s.prefs.isOn(ReminderCategory.TOMB)) ReminderRows.tombEvents(s, from, lunar).map { TimelineItem.Tomb(it) } else emptyList())
    ).sortedBy { it.date }

/**
 * Shared by the timeline rows and the iCalendar SUMMARY; a lunar birthday for the label 妈妈 reads
 * 妈妈生日（农历）.
 */
fun titleOf(item: TimelineItem): String = when (item) {
    is TimelineItem.Bday -> item.row.label + (if (item.row.lunar) "生日（农历）" else "生日")
    is TimelineItem.Task -> item.row.title
    is TimelineItem.DateItem -> item.row.title
    is TimelineItem.Tomb -> item.event.title
}

/**
 * The defaults, with today taken when the instance is built, are what the screen shows before the
 * first snapshot arrives.
 */
data class ReminderUi(
    val today: LocalDate = LocalDate.now(),
    val items: List<TimelineItem> = emptyList(),
    val birthdayOff: Boolean = false,
    val taskOff: Boolean = false,
)

@HiltViewModel
class ReminderViewModel @Inject constructor(
    private val data: ReminderData,
    private val lunar: LunarCalendar,
    private val db: AppDatabase,
) : ViewModel() {
    /**
     * Holds the categories whose off-banner was dismissed. It lives in memory only, so the banners
     * come back with a new ViewModel.
     */
    private val dismissed = MutableStateFlow(emptySet<ReminderCategory>())

    /**
     * Re-runs on every snapshot or dismissal and reads today each time. A banner shows only while
     * its category is off in prefs and has not been dismissed: BIRTHDAY off and absent from gone
     * gives birthdayOff true, and turning BIRTHDAY back on hides the banner whatever gone holds.
     */
    val ui: StateFlow<ReminderUi> = combine(data.observe(), dismissed) { s, gone ->
        val today = LocalDate.now()
        ReminderUi(
            today = today,
            items = timelineItems(s, today, lunar),
            birthdayOff = !s.prefs.isOn(ReminderCategory.BIRTHDAY) && ReminderCategory.BIRTHDAY !in gone,
            taskOff = !s.prefs.isOn(ReminderCategory.TASK) && ReminderCategory.TASK !in gone,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ReminderUi())

    /**
     * This is a set union, so dismissing the same banner twice changes nothing.
     */
    fun dismissBanner(category: ReminderCategory) = dismissed.update { it + category }

    fun addTask(title: String, due: LocalDate) {
        // The title is trimmed, the task is tied to no person, and the due date is kept as an
        // epoch-day count.
        viewModelScope.launch { db.familyTaskDao().upsert(FamilyTask(personId = null, title = title.trim(), dueEpochDay = due.toEpochDay())) }
    }

    fun markDone(taskId: String) {
        // Done tasks drop out of the timeline, because timelineItems keeps only tasks not marked
        // done.
        viewModelScope.launch { db.reminderDao().markTaskDone(taskId) }
    }

    /** "记一次" (a contact with an optional note) or "回家了" ([met]: what the home-visit page reads as the last visit). */
    fun logContact(personId: String, note: String?, met: Boolean = false) {
        viewModelScope.launch {
            // A blank or whitespace-only note is stored as null; the time is the wall clock in
            // milliseconds.
            val log = ContactLog(personId = personId, atMillis = System.currentTimeMillis(), note = note?.takeIf { it.isNotBlank() }, met = met)
            db.personDao().logContact(log, emptyList())
        }
    }

    fun export(resolver: ContentResolver, uri: Uri, from: LocalDate, to: LocalDate, includeOverdue: Boolean) {
        // Reads the snapshot once and writes on the IO dispatcher. A null stream from
        // openOutputStream writes nothing, and toByteArray encodes the text as UTF-8 by default.
        viewModelScope.launch(Dispatchers.IO) {
            val items = ReminderIcs.items(data.snapshot(), from, to, includeOverdue, LocalDate.now(), lunar)
            resolver.openOutputStream(uri)?.use { it.write(ReminderIcs.write(items, ZonedDateTime.now()).toByteArray()) }
        }
    }
}

/** 家事: the reminder timeline, from home's "提醒" or a reminder notification. */
@Composable
fun ReminderScreen(onBack: () -> Unit, onOpenSettings: () -> Unit, viewModel: ReminderViewModel = hiltViewModel()) {
    // Collected only while the lifecycle is at least STARTED.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var newTask by remember { mutableStateOf(false) }
    var contactFor by remember { mutableStateOf<BirthdayRow?>(null) }
    var blessingFor by remember { mutableStateOf<BirthdayRow?>(null) }
    var exportOpen by remember { mutableStateOf(false) }
    // The export range (from, to, include overdue) waits here while the file picker is open,
    // because the picker's result carries only the Uri.
    var range by remember { mutableStateOf<Triple<LocalDate, LocalDate, Boolean>?>(null) }
    val createFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/calendar")) { uri ->
        val r = range
        // A cancelled picker gives a null Uri, and nothing is exported without a stored range.
        if (uri != null && r != null) viewModel.export(context.contentResolver, uri, r.first, r.second, r.third)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("家事") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") } },
                actions = {
                    TextButton(onClick = { exportOpen = true }) { Text("导出") }
                    TextButton(onClick = onOpenSettings) { Text("提醒") }
                },
            )
        },
        floatingActionButton = { ExtendedFloatingActionButton(onClick = { newTask = true }, content = Slots.newItemFabContent) },
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            if (ui.birthdayOff) item {
                Slots.birthdayWarningItem(this)
                BannerActions(onOpenSettings) { viewModel.dismissBanner(ReminderCategory.BIRTHDAY) }
            }
            if (ui.taskOff) item {
                Slots.familyWarningItem(this)
                BannerActions(onOpenSettings) { viewModel.dismissBanner(ReminderCategory.TASK) }
            }
            // Items arrive sorted by date, so the rows before today come first. With today on the
            // 10th and items on the 8th, 10th and 12th, past holds the 8th, and ahead holds the
            // other two behind the 今天 header.
            val (past, ahead) = ui.items.partition { it.date < ui.today }
            items(past) { TimelineRow(it, ui.today, { blessingFor = it }, { contactFor = it }, viewModel) }
            // The header appears only when an item falls on today itself; a day with nothing on it
            // shows no header.
            if (ahead.firstOrNull()?.date == ui.today) item(content = Slots.todayHeader)
            items(ahead) { TimelineRow(it, ui.today, { blessingFor = it }, { contactFor = it }, viewModel) }
            // Adds 96dp of empty space after the last row.
            item(content = Slots.bottomSpacerItem)
        }
    }

    if (newTask) NewTaskDialog(onSave = viewModel::addTask, onDismiss = { newTask = false })
    // The note is keyed on row, so opening the dialog for another person starts with an empty
    // note.
    contactFor?.let { row ->
        var note by remember(row) { mutableStateOf("") }
        // Confirm logs an ordinary contact with met left false, then closes the dialog.
        AlertDialog(
            onDismissRequest = { contactFor = null },
            title = Slots.contactDialogTitle,
            text = { OutlinedTextField(note, { note = it }, label = Slots.noteLabel, modifier = Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(onClick = { viewModel.logContact(row.personId, note); contactFor = null }, content = Slots.saveButtonText)
            },
            dismissButton = { TextButton(onClick = { contactFor = null }, content = Slots.cancelButtonText) },
        )
    }
    // Both actions close the dialog after use. SMS opens a compose screen for smsto:number with
    // the text as sms_body, and copy puts the text on the clipboard under the label 祝福.
    blessingFor?.let { row ->
        BlessingDialog(
            label = row.label,
            elder = row.elder,
            number = row.number,
            onSendSms = { text ->
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${row.number}")).putExtra("sms_body", text))
                blessingFor = null
            },
            onCopy = { text ->
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("祝福", text))
                blessingFor = null
            },
            onDismiss = { blessingFor = null },
        )
    }
    if (exportOpen) {
        // Closes the dialog, stores the range, then asks for a file named after from in its ISO
        // form, as in 家事提醒-<from>.ics.
        ReminderExportDialog(
            onConfirm = { from, to, overdue ->
                exportOpen = false
                range = Triple(from, to, overdue)
                createFile.launch("家事提醒-$from.ics")
            },
            onDismiss = { exportOpen = false },
        )
    }
}

@Composable
private fun BannerActions(onOpenSettings: () -> Unit, onGotIt: () -> Unit) {
    // The right-aligned pair under a banner either goes to settings or dismisses that banner for
    // this session.
    Row(Modifier.fillMaxWidth().padding(end = 8.dp), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = onOpenSettings, content = Slots.goToSettingsText)
        TextButton(onClick = onGotIt, content = Slots.gotItButtonText)
    }
}

/**
 * Task rows get a mark-done button, tinted when overdue; date and tomb rows have no trailing
 * content.
 */
@Composable
private fun TimelineRow(
    item: TimelineItem,
    today: LocalDate,
    onBless: (BirthdayRow) -> Unit,
    onRecord: (BirthdayRow) -> Unit,
    viewModel: ReminderViewModel,
) {
    val context = LocalContext.current
    // Any row dated before today counts as overdue and is drawn in the error color.
    val overdue = item.date < today
    val isToday = item.date == today
    ListItem(
        headlineContent = { Text(titleOf(item), color = if (overdue) MaterialTheme.colorScheme.error else Color.Unspecified) },
        supportingContent = {
            Column {
                // Overdue rows show 逾期 with the day count from ReminderRows.days; other rows use
                // ReminderRows.whenText.
                Text(
                    if (overdue) "逾期 ${ReminderRows.days(today, item.date)} 天" else ReminderRows.whenText(item.date, today),
                    color = if (overdue) MaterialTheme.colorScheme.error else Color.Unspecified,
                )
                // Only birthday rows get these buttons: 记一次 opens the note dialog, and 回家了 logs a
                // met contact at once with no note.
                if (item is TimelineItem.Bday) Row {
                    TextButton(onClick = { onRecord(item.row) }, content = Slots.recordOnceButtonText)
                    TextButton(onClick = { viewModel.logContact(item.row.personId, null, met = true) }, content = Slots.homeButtonText)
                }
            }
        },
        trailingContent = when (item) {
            is TimelineItem.Bday -> {
                {
                    Row {
                        // Birthday icons switch to their primary-tinted variants on the day
                        // itself.
                        IconButton(onClick = { onBless(item.row) }, content = if (isToday) Slots.blessingIconTinted else Slots.blessingIcon)
                        // The call button appears only when the row has a number; ACTION_DIAL
                        // opens the dialer without placing the call.
                        item.row.number?.let { number ->
                            IconButton(
                                onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) },
                                content = if (isToday) Slots.callIconTinted else Slots.callIcon,
                            )
                        }
                    }
                }
            }
            is TimelineItem.Task -> {
                { IconButton(onClick = { viewModel.markDone(item.row.taskId) }, content = if (overdue) Slots.markDoneIconTinted else Slots.markDoneIcon) }
            }
            else -> null
        },
    )
}

/**
 * The dialog holds its own title, date and picker state, and due starts at today.
 */
@Composable
private fun NewTaskDialog(onSave: (String, LocalDate) -> Unit, onDismiss: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var due by remember { mutableStateOf(LocalDate.now()) }
    var picking by remember { mutableStateOf(false) }
    // onPick only sets due; the picker closes through its onDismiss.
    if (picking) JrxDatePickerDialog(current = due, onPick = { due = it }, onDismiss = { picking = false })
    // Save stays disabled for a blank title, and saving also dismisses the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Slots.newItemDialogTitle,
        text = {
            Column {
                OutlinedTextField(title, { title = it }, label = { Text("要办的事") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Shows due in its ISO yyyy-MM-dd form.
                TextButton(onClick = { picking = true }) { Text("日期：$due") }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(title, due); onDismiss() }, enabled = title.isNotBlank(), content = Slots.saveButtonText)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Slots.dismissButtonText) },
    )
}
