/*
 * Renders the form for linking the current person to an existing family member: the user picks a
 * candidate, then a relation role, and for sibling roles also fills in lineage details before
 * saving. AddRelationScreen is the stateful entry point. It collects the view model's UI state,
 * turns errors into snackbars, shows the spouse and common-children dialogs while the state asks
 * for them, and navigates back once the state reports done. AddRelationContent only receives plain
 * values and callbacks, so every tap goes back to the view model and the screen redraws from the
 * new state. The role card appears only after a candidate is chosen, and the summary line only
 * once both a candidate and a role are set.
 */
package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.domain.PersonOverview
import io.github.ixveren.jiarenxia.domain.RelativePlan
import io.github.ixveren.jiarenxia.ui.common.CommonChildrenDialog
import io.github.ixveren.jiarenxia.ui.common.FormActionBar
import io.github.ixveren.jiarenxia.ui.designsystem.ChipTone
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.designsystem.PersonAvatar
import io.github.ixveren.jiarenxia.ui.designsystem.TitleChip
import io.github.ixveren.jiarenxia.ui.designsystem.roleIcon
import kotlinx.coroutines.launch

/**
 * 给当前人添加亲属：选已有家人 → 选关系 → 保存。
 */
@Composable
fun AddRelationScreen(
    onBack: () -> Unit,
    viewModel: AddRelationViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so the flow is not collected while the screen is
    // stopped; every field read below comes from this one snapshot.
    val st by viewModel.ui.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition; it is also passed down so the content's
    // Scaffold shows these messages.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on the error text, so the effect reruns only when that value changes.
    LaunchedEffect(st.error) {
        st.error?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out, so onErrorShown
            // runs only after the message has been on screen.
            snackbar.showSnackbar(it)
            viewModel.onErrorShown()
        }
    }
    // Keyed on done, so navigation fires when the flag turns true; a false value does nothing.
    LaunchedEffect(st.done) { if (st.done) onBack() }

    // The dialog stays up while spouseAsk is non-null; tapping outside and the second button both
    // call dismissSpouseAsk, so they behave the same.
    st.spouseAsk?.let { ask ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissSpouseAsk() },
            title = { Text("夫妻关系") },
            text = { Text("${ask.newPersonName}和${ask.candidateName}是夫妻吗？") },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmSpouse() }) { Text("是，关联为配偶") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissSpouseAsk() }) { Text("建新的") }
            },
        )
    }

    // Same pattern as the spouse dialog: shown while commonChildrenAsk is non-null, with each
    // child toggle sent to the view model on its own before confirm or dismiss.
    st.commonChildrenAsk?.let { ask ->
        CommonChildrenDialog(
            ask = ask,
            onToggle = viewModel::toggleCommonChild,
            onConfirm = { viewModel.confirmCommonChildren() },
            onNone = { viewModel.dismissCommonChildren() },
        )
    }

    // Lineage fields and their handlers are bundled into two objects for the sibling section; note
    // that lineageState.anchorName always takes st.thisName, even when the heading switches to
    // selfName. missingTarget() is called twice per recomposition, once for the text and once for
    // the index.
    AddRelationContent(
        // 候选人带 displayTitle，用作称呼标签
        candidates = st.candidates,
        otherId = st.otherId,
        otherName = st.otherName,
        // 以父母身份添加时用自己的名字，空白时显示"我"
        thisName = if (st.anchorAsParent != null) st.selfName.ifBlank { "我" } else st.thisName,
        role = st.role,
        roleOptions = st.roleOptions,
        saving = st.saving,
        canSave = viewModel.canSave,
        lineageState = LineageUiState(
            lineage = st.lineage,
            sharedParents = st.sharedParents,
            anchorName = st.thisName,
            fatherCandidates = st.fatherCandidates,
            motherCandidates = st.motherCandidates,
            pickedFatherId = st.pickedFatherId,
            pickedMotherId = st.pickedMotherId,
            fatherUnsure = st.fatherUnsure,
            motherUnsure = st.motherUnsure,
            linkFather = st.linkFather,
            linkMother = st.linkMother,
            middleCandidates = st.middleCandidates,
            middleId = st.middleId,
            middleNone = st.middleNone,
            titleOnlyText = st.titleOnlyText,
            titleError = st.titleError,
            // 所选家人的性别
            subjectGender = st.candidates.find { it.person.id == st.otherId }?.person?.gender,
        ),
        lineageCb = LineageCallbacks(
            onLineage = viewModel::onLineage,
            onSharedParents = viewModel::onSharedParents,
            onPickFather = viewModel::onPickFather,
            onFatherUnsure = viewModel::onFatherUnsure,
            onLinkFather = viewModel::onLinkFather,
            onPickMother = viewModel::onPickMother,
            onMotherUnsure = viewModel::onMotherUnsure,
            onLinkMother = viewModel::onLinkMother,
            onMiddle = viewModel::onMiddle,
            onMiddleNone = viewModel::onMiddleNone,
            onTitleOnlyText = viewModel::onTitleOnlyText,
        ),
        anchorAsParent = st.anchorAsParent,
        onBack = onBack,
        onPick = viewModel::onPick,
        onRole = viewModel::onRole,
        onSave = viewModel::save,
        // 缺少必填项时的提示文字与列表位置
        missingText = viewModel.missingTarget()?.first,
        missingIndex = viewModel.missingTarget()?.second,
        snackbar = snackbar,
    )
}

/**
 * Owns only the list scroll state and a coroutine scope; missingIndex is a LazyColumn item index,
 * so it must follow the item order below: 0 is the picker card, 1 the role card, 2 the summary.
 */
@Composable
fun AddRelationContent(
    candidates: List<PersonOverview>,
    otherId: String?,
    otherName: String,
    thisName: String,
    role: RelationRole?,
    roleOptions: List<RelationRole>,
    saving: Boolean,
    canSave: Boolean,
    lineageState: LineageUiState,
    lineageCb: LineageCallbacks,
    anchorAsParent: Gender?,
    onBack: () -> Unit,
    onPick: (PersonOverview) -> Unit,
    onRole: (RelationRole) -> Unit,
    onSave: () -> Unit,
    missingText: String? = null,
    missingIndex: Int? = null,
    snackbar: SnackbarHostState = remember { SnackbarHostState() },
) {
    // Shared by the LazyColumn and the missing-field hint, which scrolls it to the reported item.
    val listState = rememberLazyListState()
    // Needed because animateScrollToItem suspends while the hint's click handler is a plain
    // lambda.
    val scope = rememberCoroutineScope()
    // When missingIndex is null, onMissing is null too, so the action bar receives no scroll
    // action.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("添亲属") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
            )
        },
        // 底栏保存；点缺失提示时滚动到对应项
        bottomBar = {
            FormActionBar(
                saveLabel = "保存",
                onSave = onSave,
                enabled = canSave,
                saving = saving,
                missingText = missingText,
                onMissing = missingIndex?.let { idx ->
                    { scope.launch { listState.animateScrollToItem(idx) } }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // weight(1f) lets the list take the height left in the Column, so it scrolls between
            // the top and bottom bars.
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // All candidates sit in one item inside a single card, so they are composed
                // together rather than lazily, row by row.
                item {
                    JrxCard(modifier = Modifier.fillMaxWidth()) {
                        Text("选择家人", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(6.dp))
                        // Both the row click and the radio button call onPick with the same
                        // candidate; selection is shown by matching otherId against the
                        // candidate's id.
                        candidates.forEach { c ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(c) }
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The avatar gets both path and name, so a person without an image
                                // path can still be drawn from the name.
                                PersonAvatar(
                                    avatarPath = c.person.avatarPath,
                                    name = c.person.name,
                                    size = 40.dp,
                                )
                                Spacer(Modifier.width(10.dp))
                                // weight(1f) makes the name fill the free width, pushing the chip
                                // and radio button to the row's end.
                                Text(c.person.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                                TitleChip(c.displayTitle, ChipTone.OTHER)
                                Spacer(Modifier.width(8.dp))
                                RadioButton(selected = otherId == c.person.id, onClick = { onPick(c) })
                            }
                        }
                    }
                }
                // This item exists only after a family member is picked, so picking changes the
                // item count and the index of the summary item.
                if (otherId != null) {
                    item {
                        JrxCard(modifier = Modifier.fillMaxWidth()) {
                            // thisName here is the value passed in, which is selfName (or "我" when
                            // blank) in parent mode.
                            Text("TA 是${thisName}的：", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(8.dp))
                            // 角色选项自动换行
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Each label comes from RelativePlan.roleLabel with
                                // anchorAsParent, so the same role can read differently when the
                                // anchor is added as a parent.
                                roleOptions.forEach { r ->
                                    val selected = role == r
                                    // Only one chip can appear selected, because each compares
                                    // against the single role value.
                                    FilterChip(
                                        selected = selected,
                                        onClick = { onRole(r) },
                                        label = { Text(RelativePlan.roleLabel(r, anchorAsParent)) },
                                        leadingIcon = {
                                            Icon(roleIcon(r), contentDescription = null, modifier = Modifier.size(16.dp))
                                        },
                                    )
                                }
                            }
                            // 兄弟姐妹角色还需补充血缘信息
                            if (role in RelativePlan.SIBLING_ROLES) {
                                // The section is shown only when the chosen role is in
                                // RelativePlan.SIBLING_ROLES; a null role never matches.
                                Spacer(Modifier.height(8.dp))
                                // Receives the bundled state and callbacks; its changes flow
                                // through lineageCb back to the view model.
                                LineageSection(st = lineageState, cb = lineageCb)
                            }
                        }
                    }
                }
                // Both checks are needed because role is nullable and the label call takes it as
                // non-null inside; for example, with otherName "A" and thisName "我" it reads
                // 「A」是「我」的 followed by the role label.
                if (otherId != null && role != null) {
                    item {
                        Surface(
                            shape = MaterialTheme.shapes.large,
                            color = MaterialTheme.colorScheme.primaryContainer,
                        ) {
                            // Uses the same roleLabel call as the chips, so the summary wording
                            // always matches the selected chip.
                            Text(
                                text = "「$otherName」是「$thisName」的${RelativePlan.roleLabel(role, anchorAsParent)}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            )
                        }
                    }
                }
                // An empty item takes no height, but spacedBy still puts a 10.dp gap before it,
                // which leaves space after the last card.
                item { }
            }
        }
    }
}
