/*
 * ChecklistViewModel reads checklistId from the route and observes that checklist and its items.
 * ChecklistScreen draws nothing until the checklist row loads. It titles the page by kind, lists
 * each item with a tick and a delete button, and ends with a line for adding an item. Every change
 * is an upsert or delete launched in viewModelScope. The list updates through the items flow
 * rather than local state.
 */
package io.github.ixveren.jiarenxia.ui.pregnancy

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.model.ChecklistItem
import io.github.ixveren.jiarenxia.core.model.ChecklistKind
import io.github.ixveren.jiarenxia.data.db.PregnancyDao
import io.github.ixveren.jiarenxia.ui.mine.SettingsGroup
import io.github.ixveren.jiarenxia.ui.mine.SettingsHint
import io.github.ixveren.jiarenxia.ui.mine.SettingsScaffold
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** One checklist (待产包, 出生后要办的事) from the route's checklistId, and its items. */
@HiltViewModel
class ChecklistViewModel @Inject constructor(saved: SavedStateHandle, private val dao: PregnancyDao) : ViewModel() {
    /**
     * Throws at construction if the route has no checklistId.
     */
    private val checklistId: String = checkNotNull(saved["checklistId"])
    /**
     * Null until the row loads, and also when the id has no row. Both flows stay active for five
     * seconds after the screen stops collecting.
     */
    val checklist = dao.observeChecklist(checklistId).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val items = dao.observeItems(checklistId).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun add(text: String) {
        // The text is trimmed. All other fields of the new item keep their defaults.
        viewModelScope.launch { dao.upsertItem(ChecklistItem(checklistId = checklistId, text = text.trim())) }
    }

    fun setChecked(item: ChecklistItem, checked: Boolean) {
        // Writes the whole item back with only checked changed.
        viewModelScope.launch { dao.upsertItem(item.copy(checked = checked)) }
    }

    fun delete(item: ChecklistItem) {
        // Deletes by the item entity rather than by id.
        viewModelScope.launch { dao.deleteItem(item) }
    }
}

/** The plainest checklist page: its items to tick or delete, and a line to add one. */
@Composable
fun ChecklistScreen(onBack: () -> Unit, viewModel: ChecklistViewModel = hiltViewModel()) {
    val checklist by viewModel.checklist.collectAsStateWithLifecycle()
    val items by viewModel.items.collectAsStateWithLifecycle()
    var text by remember { mutableStateOf("") }
    // Returns before drawing while the checklist is null. The when is exhaustive over
    // ChecklistKind, so a new kind will not compile until it is given a title here.
    val title = when (checklist?.kind ?: return) {
        ChecklistKind.BIRTH_BAG -> "待产包"
        ChecklistKind.POSTNATAL -> "出生后要办的事"
    }
    SettingsScaffold(title = title, onBack = onBack) {
        // The hint shows above the group when there are no items; the add line below still
        // appears.
        if (items.isEmpty()) SettingsHint("还没有条目")
        SettingsGroup(null) {
            items.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().toggleable(item.checked) { viewModel.setChecked(item, it) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox has no handler of its own, so a tap anywhere on the row goes
                    // through the row's toggleable as one target.
                    Checkbox(item.checked, null)
                    Text(item.text, Modifier.weight(1f))
                    // Deletes immediately, with no confirmation.
                    IconButton(onClick = { viewModel.delete(item) }) { Icon(Icons.Rounded.Delete, "删除") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("新的一项") }, singleLine = true)
                // Disabled while the text is blank. The field is cleared right after the add is
                // launched, without waiting for the write.
                TextButton(enabled = text.isNotBlank(), onClick = { viewModel.add(text); text = "" }) { Text("添加") }
            }
        }
    }
}
