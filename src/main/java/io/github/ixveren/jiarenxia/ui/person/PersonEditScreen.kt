/*
 * Provides the forms that create "我" and new relatives, backed by a Hilt view model that stores
 * them through FamilyRepository. The screens keep the typed name, gender and role in saveable
 * state and hand them to saveSelf or saveRelative. Saving a relative with a role also writes
 * RelativePlan's relationship rows and may raise a CommonChildrenAsk. While that ask is open,
 * NewRelativeScreen shows CommonChildrenDialog, whose toggles and answer go back to the view
 * model. The view model writes the chosen rows and only then calls the screen's onSaved.
 */
package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.data.CommonChildrenAsk
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.domain.RelativePlan
import io.github.ixveren.jiarenxia.ui.common.CommonChildrenDialog
import io.github.ixveren.jiarenxia.ui.designsystem.PageHeader
import io.github.ixveren.jiarenxia.ui.designsystem.jrxActionShape
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PersonEditViewModel @Inject constructor(private val family: FamilyRepository) : ViewModel() {
    /** Asked once a spouse or a child is saved, before the form is done: their common children. */
    val commonChildren = MutableStateFlow<CommonChildrenAsk?>(null)
    /**
     * The finish-up for the open ask: saveRelative sets it just before publishing the ask, and
     * answerCommonChildren runs it after writing or skipping the rows.
     */
    private var afterAsk: () -> Unit = {}

    /** Creates "我" and calls [onSaved] once it is stored. */
    fun saveSelf(name: String, gender: Gender, onSaved: () -> Unit) {
        viewModelScope.launch {
            family.savePerson(Person(name = name.trim(), gender = gender, isSelf = true))
            onSaved()
        }
    }

    /** Adds a person who is [role] of [anchorId] ("我" when null), or a person on their own without a role. */
    fun saveRelative(anchorId: String?, role: RelationRole?, name: String, gender: Gender, onSaved: (String) -> Unit) {
        viewModelScope.launch {
            val person = Person(name = name.trim(), gender = gender)
            family.savePerson(person)
            if (role != null) {
                // With a role but no anchor, "我" must already be stored, because self() is
                // asserted non-null here.
                val anchor = anchorId ?: family.self()!!.id
                RelativePlan.rows(role, anchor, person.id).forEach { family.addRelationship(it) }
                // The graph is read after the new rows are added, so the ask sees the new
                // relationship; a null ask falls through to the plain onSaved below.
                CommonChildrenAsk.after(family.observeFamilyGraph().first(), role, anchor, person.id)?.let {
                    afterAsk = { onSaved(person.id) }
                    commonChildren.value = it
                    // Returning here skips the onSaved below, so onSaved runs once, after the
                    // dialog is answered.
                    return@launch
                }
            }
            onSaved(person.id)
        }
    }

    /**
     * Does nothing when no ask is open, since toggled is only called on a non-null ask.
     */
    fun toggleCommonChild(childId: String) = commonChildren.update { it?.toggled(childId) }

    /** Writes the ask's rows when [confirmed]; the form is done either way. */
    fun answerCommonChildren(confirmed: Boolean) {
        val ask = commonChildren.value ?: return
        // The ask is cleared before the launch, so the dialog closes at once and a second answer
        // returns early at the line above.
        commonChildren.value = null
        viewModelScope.launch {
            // The rows are written before afterAsk, so whatever onSaved opens next already sees
            // them.
            if (confirmed) ask.rows().forEach { family.addRelationship(it) }
            afterAsk()
        }
    }
}

/** The plainest person form: a name and a gender. */
@Composable
fun SelfEditScreen(onSaved: () -> Unit, viewModel: PersonEditViewModel = hiltViewModel()) {
    var name by rememberSaveable { mutableStateOf("") }
    // Gender starts unset, so the save button stays disabled until a chip is tapped.
    var gender by rememberSaveable { mutableStateOf<Gender?>(null) }
    Column(Modifier.fillMaxSize()) {
        PageHeader { Text("先填写“我”") }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("姓名") }, singleLine = true)
            GenderChips(gender) { gender = it }
            // The button is enabled only for a non-blank name and a chosen gender, and the
            // gender!! in onClick relies on that.
            Button(
                onClick = { viewModel.saveSelf(name, gender!!, onSaved) },
                enabled = name.isNotBlank() && gender != null,
                modifier = Modifier.fillMaxWidth(),
                shape = jrxActionShape(),
            ) { Text("保存") }
        }
    }
}

/**
 * Tapping the chip that is already selected calls onSelect with the same gender again, so a choice
 * can be changed but not cleared.
 */
@Composable
fun GenderChips(selected: Gender?, onSelect: (Gender) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected == Gender.MALE, { onSelect(Gender.MALE) }, { Text("男") })
        FilterChip(selected == Gender.FEMALE, { onSelect(Gender.FEMALE) }, { Text("女") })
    }
}

/** The plainest form for a new relative: a name, and the role among [roles] (or the gender, without roles). */
@Composable
fun NewRelativeScreen(
    title: String,
    anchorId: String?,
    roles: List<RelationRole>,
    onSaved: (String) -> Unit,
    viewModel: PersonEditViewModel = hiltViewModel(),
) {
    var name by rememberSaveable { mutableStateOf("") }
    // A single role is preselected, and its gender comes with it. With no roles, both role and
    // gender start null.
    var role by rememberSaveable { mutableStateOf(roles.singleOrNull()) }
    var gender by rememberSaveable { mutableStateOf(role?.gender) }
    val ask by viewModel.commonChildren.collectAsStateWithLifecycle()
    ask?.let {
        CommonChildrenDialog(it, viewModel::toggleCommonChild, { viewModel.answerCommonChildren(true) }, { viewModel.answerCommonChildren(false) })
    }
    Column(Modifier.fillMaxSize()) {
        PageHeader { Text("添加$title") }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("姓名") }, singleLine = true)
            // Chips appear only for two or more roles. For example, with roles [A, B] nothing is
            // chosen at first, and tapping B sets role B and gender B.gender together.
            if (roles.size > 1) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                roles.forEach { r ->
                    FilterChip(role == r, { role = r; gender = r.gender }, { Text(RelativePlan.roleLabel(r, null)) })
                }
            }
            // Without roles the gender is picked directly, and saveRelative then stores the person
            // without any relationship.
            if (roles.isEmpty()) GenderChips(gender) { gender = it }
            // When roles are given, a chosen role is also required. The gender then comes from
            // that role rather than from a chip.
            Button(
                onClick = { viewModel.saveRelative(anchorId, role, name, gender!!, onSaved) },
                enabled = name.isNotBlank() && gender != null && (roles.isEmpty() || role != null),
                modifier = Modifier.fillMaxWidth(),
                shape = jrxActionShape(),
            ) { Text("保存") }
        }
    }
}
