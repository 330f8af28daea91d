/*
 * Draws one person's page from the PersonViewModel state flows. Nothing is drawn until the
 * overview holds a person. After that, the page is a header followed by section cards. Each card
 * gets plain data plus view-model method references, so every edit is written by the view model
 * and shows up here only when a flow emits again. Local remembered state decides which overlay is
 * open: the person editor, the pre-call questions request or the parent-completion dialog. These
 * overlays are drawn after the scrolling column, so they sit on top of it.
 */
package io.github.ixveren.jiarenxia.ui.person

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.core.model.BirthdayValue
import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.PartialDate
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.lunar.LunarFormat
import io.github.ixveren.jiarenxia.ui.common.CommonChildrenDialog
import io.github.ixveren.jiarenxia.ui.common.ParentCompletionSuggestion
import io.github.ixveren.jiarenxia.ui.common.PreCallQuestionsDialog
import io.github.ixveren.jiarenxia.ui.common.PreCallRequest
import io.github.ixveren.jiarenxia.ui.designsystem.DialogTitle
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.designsystem.PageHeader
import java.time.LocalDate
import kotlinx.coroutines.launch

/** A person's page: a scrolling column of the sections about them. */
@Composable
fun PersonScreen(
    onOpenDoctor: (personId: String) -> Unit = {},
    onOpenChecklist: (checklistId: String) -> Unit = {},
    onAddRelation: (personId: String) -> Unit = {},
    viewModel: PersonViewModel = hiltViewModel(),
) {
    // Each flow is collected only while the screen's lifecycle is at least STARTED, and each holds
    // its view-model initial value (null, empty list or empty map) until the first emission.
    val overview by viewModel.overview.collectAsStateWithLifecycle()
    val facts by viewModel.facts.collectAsStateWithLifecycle()
    val dates by viewModel.dates.collectAsStateWithLifecycle()
    val leadDays by viewModel.leadDays.collectAsStateWithLifecycle()
    val phones by viewModel.phones.collectAsStateWithLifecycle()
    val questions by viewModel.questions.collectAsStateWithLifecycle()
    val parentAsk by viewModel.parentAsk.collectAsStateWithLifecycle()
    // Early return: while the overview is still null, or the id has no entry in it, the screen
    // composes nothing at all.
    val person = overview?.person ?: return
    // The label is the overview's display title, falling back to the name. It is used both as the
    // header's second line and as the name handed to the call flow.
    val label = overview?.displayTitle ?: person.name
    // Read again on every recomposition. The dates card counts "next time" from it, and the facts
    // card also receives it.
    val today = LocalDate.now()
    // Decides whether the death-anniversary row appears in the dates card, and is also passed to
    // the facts card.
    val deceased = person.livingStatus == LivingStatus.DECEASED
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember rather than rememberSaveable, so an open dialog closes on a configuration
    // change.
    var editing by remember { mutableStateOf(false) }
    // Non-null only between a call tap that has questions to show and the dismissal of
    // PreCallQuestionsDialog.
    var callRequest by remember { mutableStateOf<PreCallRequest?>(null) }
    // Set by the suggestion card's tap. It opens the dialog only together with a non-null
    // parentAsk, as checked below.
    var askingParent by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(person.name, Modifier.weight(1f))
                TextButton(onClick = { onAddRelation(person.id) }) { Text("添加亲属") }
                TextButton(onClick = { editing = true }) { Text("编辑") }
            }
            // The second line appears only when the display title differs from the name, so a
            // person without a distinct title shows the name just once.
            if (label != person.name) Text(label, style = MaterialTheme.typography.bodyMedium)
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The card exists only while the view model finds a missing parent to suggest. Tapping
            // it only raises askingParent.
            parentAsk?.let { JrxCard(Modifier.fillMaxWidth()) { ParentCompletionSuggestion(it) { askingParent = true } } }
            // Phone actions go straight to the view model. Only the call action needs a coroutine,
            // because call is a suspend function.
            PhonesCard(phones, viewModel::addPhone, viewModel::deletePhone, viewModel::setPrimaryPhone) { number ->
                scope.launch {
                    // call either runs the dial lambda right away or returns a request to show
                    // first. The result is stored, and a non-null value opens the questions dialog
                    // below.
                    callRequest = viewModel.call(label) {
                        // ACTION_DIAL opens the dialer with the number filled in rather than
                        // placing the call, so no call permission is involved.
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
                    }
                }
            }
            // The view model's LunarCalendar is passed down so each date can work out its next
            // solar day.
            DatesCard(dates, leadDays, deceased, today, viewModel.lunar, viewModel::saveDate, viewModel::setReminder)
            // The facts card gets the add, update and delete writers as separate references.
            AboutCard(facts, deceased, today, viewModel::addFact, viewModel::updateFact, viewModel::deleteFact)
            // Call questions are edited here. They are the same ones that PreCallQuestionsDialog
            // shows before dialling.
            CallQuestionsCard(questions, viewModel::addQuestion, viewModel::updateQuestion, viewModel::deleteQuestion)
            // Unlike the other cards, the care sections receive the whole view model together with
            // the two navigation callbacks.
            CareSections(viewModel, onOpenDoctor, onOpenChecklist)
        }
    }
    // Dismissing the dialog clears the request. Dialling afterwards is left to the request and the
    // dialog.
    callRequest?.let { PreCallQuestionsDialog(it) { callRequest = null } }
    // Both conditions must hold. If the graph re-emits with no missing parent, for example after
    // addParent has written its rows, the dialog goes away even though askingParent is still true.
    parentAsk?.takeIf { askingParent }?.let {
        // The second callback is left empty. The third callback writes the relationships and
        // closes the dialog; the fourth callback only closes it.
        CommonChildrenDialog(it, {}, { viewModel.addParent(it); askingParent = false }, { askingParent = false })
    }
    // The editor calls onSave and then onDismiss itself, so saving also clears the editing flag.
    if (editing) PersonEditDialog(person, onSave = viewModel::savePerson, onDismiss = { editing = false })
}

/**
 * Lists the numbers, each with a call button, a delete button and, unless it is already primary, a
 * set-primary button, plus an add dialog. The card only forwards ids or numbers to its callbacks;
 * its only state is whether the add dialog is open.
 */
@Composable
private fun PhonesCard(
    phones: List<PhoneNumber>,
    onAdd: (String) -> Unit,
    onDelete: (String) -> Unit,
    onSetPrimary: (String) -> Unit,
    onCall: (String) -> Unit,
) {
    var adding by remember { mutableStateOf(false) }
    JrxCard(Modifier.fillMaxWidth()) {
        SectionTitle("电话")
        // Rows keep the list's order, so which number comes first is decided upstream.
        phones.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(p.number, style = MaterialTheme.typography.bodyLarge)
                    // Only the primary number carries the 主号码 tag.
                    if (p.isPrimary) {
                        Text("主号码", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The star button is omitted on the primary row, so only a non-primary number can
                // be promoted.
                if (!p.isPrimary) {
                    IconButton(onClick = { onSetPrimary(p.id) }) { Icon(Icons.Rounded.StarBorder, "设为主号码 ${p.number}") }
                }
                // The call action receives the number itself, while set-primary and delete receive
                // the row id.
                IconButton(onClick = { onCall(p.number) }) { Icon(Icons.Rounded.Call, "打电话 ${p.number}") }
                IconButton(onClick = { onDelete(p.id) }) { Icon(Icons.Rounded.Delete, "删除 ${p.number}") }
            }
        }
        // This only opens the dialog; nothing is written until 保存 is tapped there.
        TextButton(onClick = { adding = true }) { Text("添加电话") }
    }
    if (adding) {
        // Remembered inside the if, so the typed text is discarded when the dialog closes and each
        // opening starts empty. Save stays disabled while the text is blank, and the view model
        // trims it before storing.
        var number by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { DialogTitle("添加电话") },
            text = {
                OutlinedTextField(
                    number, { number = it }, Modifier.fillMaxWidth(), label = { Text("电话号码") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            },
            confirmButton = {
                TextButton(onClick = { onAdd(number); adding = false }, enabled = number.isNotBlank()) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("取消") } },
        )
    }
}

/**
 * The birthday, for a deceased person the 忌日, and the anniversaries (a couple date shows on both partners'
 * pages), each with the next solar day it falls on and its reminder.
 */
@Composable
private fun DatesCard(
    dates: List<ImportantDate>,
    leadDays: Map<String, List<Int>>,
    deceased: Boolean,
    today: LocalDate,
    lunar: LunarCalendar,
    onSave: (ImportantDateType, ImportantDate?, BirthdayValue?) -> Unit,
    onReminder: (ImportantDate, Boolean, Int) -> Unit,
) {
    // Fixed rows that show even when empty: the birthday always, and the death anniversary only
    // when deceased. listOfNotNull drops the null produced by takeIf for a living person.
    val types = listOfNotNull(ImportantDateType.BIRTHDAY, ImportantDateType.DEATH_ANNIVERSARY.takeIf { deceased })
    // Everything else, including couple dates stored on the spouse. A death anniversary on a
    // living person is in neither list, so it is not shown.
    val others = dates.filter { it.type != ImportantDateType.BIRTHDAY && it.type != ImportantDateType.DEATH_ANNIVERSARY }
    // The type being edited, plus its existing row or null for a new one. Any non-null value opens
    // ImportantDateDialog.
    var open by remember { mutableStateOf<Pair<ImportantDateType, ImportantDate?>?>(null) }
    var adding by remember { mutableStateOf(false) }
    // The date whose reminder dialog is open, if any.
    var reminding by remember { mutableStateOf<ImportantDate?>(null) }
    JrxCard(Modifier.fillMaxWidth()) {
        SectionTitle("重要日子")
        (types.map { type -> type to dates.firstOrNull { it.type == type } } + others.map { it.type to it }).forEach { (type, d) ->
            Column(Modifier.fillMaxWidth().clickable { open = type to d }.padding(vertical = 6.dp)) {
                // A fixed type with no row reads 未填写. Tapping it still opens the editor with no
                // initial value.
                Text("${type.label}：${d?.let(::dateText) ?: "未填写"}", style = MaterialTheme.typography.bodyLarge)
                if (d != null) {
                    // Lunar dates are converted too, so "next time" is always a solar date on or
                    // after the computation from today, whatever the stored calendar.
                    val next = lunar.nextSolar(d.calendarType, d.month, d.day, d.isLeapMonth, today)
                    Text(
                        "下一次：${next.year}年${next.monthValue}月${next.dayOfMonth}日",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // A date with no entry is shown as reminded on the day itself. An empty list
                    // means switched off.
                    val lead = leadDays[d.id] ?: listOf(0)
                    TextButton(onClick = { reminding = d }) {
                        // Offsets are sorted before joining. For example, [7, 0] reads 提醒：当天、提前 7
                        // 天.
                        Text("提醒：" + if (lead.isEmpty()) "不提醒" else lead.sorted().joinToString("、") { if (it == 0) "当天" else "提前 $it 天" })
                    }
                }
            }
        }
        // The Box anchors the dropdown to the add button.
        Box {
            TextButton(onClick = { adding = true }) { Text("添加纪念日") }
            // A couple date is one per couple; 纪念日 may be many.
            DropdownMenu(expanded = adding, onDismissRequest = { adding = false }) {
                // && binds tighter than ||, so CUSTOM is always offered, and a couple-shared type
                // is offered only while no row of that type is among the others. Picking an entry
                // opens the editor with no existing row, so saving creates one.
                ImportantDateType.entries.filter { t -> t == ImportantDateType.CUSTOM || t.isCoupleShared && others.none { it.type == t } }
                    .forEach { t -> DropdownMenuItem(text = { Text(t.label) }, onClick = { adding = false; open = t to null }) }
            }
        }
    }
    // Uses the same on-the-day default as the row, so the dialog opens on what the row displays.
    reminding?.let { d -> ReminderDialog(leadDays[d.id] ?: listOf(0), { on, days -> onReminder(d, on, days) }) { reminding = null } }
    // The editor starts from the existing row's year, month, day, calendar and leap flag. Its
    // result goes to onSave with the row it began from, and the view model deletes that row when
    // the result is null.
    open?.let { (type, d) ->
        ImportantDateDialog(
            title = type.label,
            initial = d?.let { BirthdayValue(PartialDate(it.year, it.month, it.day), it.calendarType, it.isLeapMonth) },
            lunar = lunar,
            onSave = { onSave(type, d, it); open = null },
            onDismiss = { open = null },
        )
    }
}

/** A date's reminder in its plainest form: on or off, and how many days before (0: the day itself). */
@Composable
private fun ReminderDialog(lead: List<Int>, onSave: (Boolean, Int) -> Unit, onDismiss: () -> Unit) {
    // The switch starts on whenever any offset exists.
    var on by remember { mutableStateOf(lead.isNotEmpty()) }
    // The field starts at the largest offset. For example, [0, 7] opens as "7", and no offsets
    // opens as "0". Only this one number is saved.
    var days by remember { mutableStateOf((lead.maxOrNull() ?: 0).toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle("提醒") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("到时提醒", Modifier.weight(1f))
                    Switch(on, { on = it })
                }
                // Input keeps digits only, up to three, so "1a2" becomes "12" and the range is
                // 0–999. An empty field is saved as 0. The field is disabled while the switch is
                // off, but its value is still passed on.
                OutlinedTextField(
                    days, { days = it.filter(Char::isDigit).take(3) }, Modifier.fillMaxWidth(), enabled = on,
                    label = { Text("提前几天（0 为当天）") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        },
        confirmButton = { TextButton(onClick = { onSave(on, days.toIntOrNull() ?: 0); onDismiss() }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** A date as entered: solar, or lunar in its own words. */
internal fun dateText(d: ImportantDate): String {
    // The year is optional. Without it the text starts at the month; for example, a solar 3/5
    // reads 3月5日, and with 1960 it reads 1960年3月5日.
    val year = d.year?.let { "${it}年" }.orEmpty()
    // Lunar dates use LunarFormat's names. The month indexes monthNames() from zero, so it must be
    // 1–12. A leap month gets the 闰 prefix before the month name.
    return if (d.calendarType == CalendarType.LUNAR) {
        val leap = if (d.isLeapMonth) "闰" else ""
        "农历$year$leap${LunarFormat.monthNames()[d.month - 1]}${LunarFormat.dayName(d.day)}"
    } else {
        "$year${d.month}月${d.day}日"
    }
}

/** The plainest editor of what the person row holds: name, gender, living or not. */
@Composable
private fun PersonEditDialog(
    person: Person,
    onSave: (String, Gender, LivingStatus) -> Unit,
    onDismiss: () -> Unit,
) {
    // Fields are seeded once from the person. A change to the person while the dialog is open does
    // not reach them.
    var name by remember { mutableStateOf(person.name) }
    var gender by remember { mutableStateOf(person.gender) }
    var living by remember { mutableStateOf(person.livingStatus) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle("编辑") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("姓名") }, singleLine = true)
                // Gender selection is delegated to GenderChips, which reports the choice back
                // here.
                GenderChips(gender) { gender = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Two mutually exclusive chips. Tapping either one sets the status outright
                    // rather than toggling it.
                    FilterChip(living == LivingStatus.LIVING, { living = LivingStatus.LIVING }, { Text("在世") })
                    FilterChip(living == LivingStatus.DECEASED, { living = LivingStatus.DECEASED }, { Text("已故") })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name, gender, living); onDismiss() }, enabled = name.isNotBlank()) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
