/*
 * Renders the sibling-lineage question as stateless Compose UI. Every value is read from a
 * LineageUiState, and every tap is reported through LineageCallbacks, so a selection only appears
 * once the caller feeds back updated state. The lineage radio picks one of three branches: shared
 * parents with per-side parent pickers, a cousin branch that picks an intermediate relative, or a
 * free-text title. The cousin branch falls back to the same title field when it has nothing to
 * offer or the user rejects every candidate. LineageRadio draws every radio row, and childWord
 * chooses the child noun from the subject's gender.
 */
package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.domain.SharedParents
import io.github.ixveren.jiarenxia.domain.SiblingLineage

/**
 * 「兄弟姐妹的血缘关系」问题分支（外化状态 [LineageUiState]）。
 *
 * 只负责「问题怎么问、用户点了什么」，选择结果经 [LineageCallbacks] 回传。
 */
@Composable
fun LineageSection(st: LineageUiState, cb: LineageCallbacks) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "TA 和${st.anchorName}是亲兄弟姐妹吗？",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(4.dp))
        LineageRadio("亲兄弟姐妹", st.lineage == SiblingLineage.REAL) { cb.onLineage(SiblingLineage.REAL) }
        LineageRadio("堂 / 表兄弟姐妹", st.lineage == SiblingLineage.COUSIN) { cb.onLineage(SiblingLineage.COUSIN) }
        LineageRadio("其他关系，只记称呼", st.lineage == SiblingLineage.TITLE_ONLY) { cb.onLineage(SiblingLineage.TITLE_ONLY) }

        // A null lineage means nothing is chosen yet, so a hint is shown in place of any branch.
        when (st.lineage) {
            SiblingLineage.REAL -> RealSection(st, cb)
            SiblingLineage.COUSIN -> CousinSection(st, cb)
            SiblingLineage.TITLE_ONLY -> TitleOnlyField(st, cb)
            null -> Text(
                "请选择，称谓本身不代表血缘关系",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}

@Composable
private fun RealSection(st: LineageUiState, cb: LineageCallbacks) {
    Spacer(Modifier.height(8.dp))
    Text("共同父母：", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(4.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip is drawn per SharedParents entry, and selection is single-choice by equality
        // with st.sharedParents. Tapping the already selected chip still calls onSharedParents
        // with the same value, and what that does is left to the callback.
        SharedParents.entries.forEach { sp ->
            FilterChip(selected = st.sharedParents == sp, onClick = { cb.onSharedParents(sp) }, label = { Text(sp.label) })
        }
    }
    // This reminder stays visible until a shared-parents option is picked.
    if (st.sharedParents == null) {
        Spacer(Modifier.height(6.dp))
        Text("称呼不代表一定是同父同母，请确认", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // The chosen entry's fatherSide and motherSide flags decide which parent blocks appear, and
    // both can show at once. While sharedParents is null, the safe call yields null rather than
    // true, so neither block shows.
    if (st.sharedParents?.fatherSide == true) {
        ParentSideBlock("${st.anchorName}的父亲", st.fatherCandidates, st.pickedFatherId, st.fatherUnsure,
            st.linkFather, st.subjectGender, cb.onPickFather, cb.onFatherUnsure, cb.onLinkFather)
    }
    if (st.sharedParents?.motherSide == true) {
        ParentSideBlock("${st.anchorName}的母亲", st.motherCandidates, st.pickedMotherId, st.motherUnsure,
            st.linkMother, st.subjectGender, cb.onPickMother, cb.onMotherUnsure, cb.onLinkMother)
    }
    if (st.sharedParents == SharedParents.UNKNOWN) {
        Spacer(Modifier.height(6.dp))
        Text("暂不补祖辈关系，之后可以在详情页补充", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun ParentSideBlock(
    sideLabel: String,
    candidates: List<Person>,
    pickedId: String?,
    unsure: Boolean,
    link: Boolean,
    subjectGender: Gender?,
    onPick: (String) -> Unit,
    onUnsure: () -> Unit,
    onLink: (Boolean) -> Unit
) {
    Spacer(Modifier.height(8.dp))
    // The layout is chosen by candidate count. With zero candidates only a note is shown. With
    // exactly one, a checkbox offers to link the subject to that parent. With more, for example
    // two recorded fathers, there are two name radios plus an "unsure" radio. pickedId and unsure
    // are separate flags, so clearing one when the other is chosen is the callback's job.
    when {
        candidates.isEmpty() -> Text("${sideLabel}没有记录，不补建", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        candidates.size == 1 -> {
            val p = candidates.first()
            // Tapping anywhere on the row calls onLink(!link), while the checkbox passes its new
            // value directly. Both paths request the same toggled state.
            Row(Modifier.fillMaxWidth().clickable { onLink(!link) }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = link, onCheckedChange = onLink)
                Text("同时记为「${p.name}」的${subjectGender.childWord()}（$sideLabel）", style = MaterialTheme.typography.bodyMedium)
            }
        }
        else -> {
            Text("${sideLabel}是哪位？", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            candidates.forEach { p -> LineageRadio(p.name, pickedId == p.id) { onPick(p.id) } }
            LineageRadio("不确定", unsure, onUnsure)
        }
    }
}

@Composable
private fun CousinSection(st: LineageUiState, cb: LineageCallbacks) {
    Spacer(Modifier.height(8.dp))
    // With no recorded siblings of the anchor's parents, the cousin branch shows only the title
    // field and returns early.
    if (st.middleCandidates.isEmpty()) {
        Text(
            "还没有记录${st.anchorName}的父母的兄弟姐妹，将只记称呼",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        TitleOnlyField(st, cb)
        return
    }
    Text(
        "TA 是哪位亲戚的${st.subjectGender.childWord()}？",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    st.middleCandidates.forEach { mc ->
        val label = "「${mc.person.name}」（${mc.viaLabel}）"
        // A relative is shown as selected only while middleNone is false. Choosing "none"
        // therefore visually clears the pick even if middleId still holds an id.
        LineageRadio(label, !st.middleNone && st.middleId == mc.person.id) { cb.onMiddle(mc.person.id) }
    }
    LineageRadio("以上都不是，只记称呼", st.middleNone, cb.onMiddleNone)
    // The title field appears only after "none of the above" is chosen.
    if (st.middleNone) TitleOnlyField(st, cb)
}

@Composable
private fun TitleOnlyField(st: LineageUiState, cb: LineageCallbacks) {
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = st.titleOnlyText,
        onValueChange = cb.onTitleOnlyText,
        label = { Text("称呼（如 干妈）") },
        singleLine = true,
        isError = st.titleError,
        supportingText = { if (st.titleError) Text("请填写称呼") },
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "只记录称呼，不建立关系；称谓不参与推导，之后可以在详情页补充",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
private fun LineageRadio(text: String, selected: Boolean, onClick: () -> Unit) {
    // The row and the radio button share onClick, so tapping the label acts the same as tapping
    // the button.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Any gender other than FEMALE, including null, yields the word for son.
 */
private fun Gender?.childWord() = if (this == Gender.FEMALE) "女儿" else "儿子"
