/*
 * Renders the preview shown before shared family data is merged in, plus a dialog for manually
 * linking the two families when they share no known relative. MergePreviewContent reads a
 * FamilyMerge.Plan and caller-supplied lookup maps, then draws sections for likely duplicates, new
 * persons, fill-ins, field conflicts and relation conflicts. It never edits the plan itself: every
 * choice goes out through a callback, and the screen changes only after the caller passes in a new
 * plan and maps. CommonAnchorDialog keeps its partial picks in remembered state and calls onPick
 * or onBridge only once both halves of a choice are set. Each composable opens PersonPickerDialog
 * from one nullable state value, so it shows at most one picker at a time.
 */
package io.github.ixveren.jiarenxia.ui.share

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.domain.PersonPickItem
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import io.github.ixveren.jiarenxia.ui.common.PersonPickerDialog
import io.github.ixveren.jiarenxia.ui.designsystem.jrxActionShape

/**
 * 合并预览：把 [FamilyMerge.Plan] 逐项列出，让用户确认疑似同人、指认新增家人、选择冲突字段后再合并。
 */
@Composable
fun MergePreviewContent(
    sharerName: String,
    plan: FamilyMerge.Plan,
    /** 新增家人的称谓，按 remote id 查。 */
    newTitles: Map<String, String>,
    /** 新增家人已被手动认作的本地家人名字，按 remote id 查。 */
    manualNames: Map<String, String>,
    /** 资料里的全部人员：手动认作的人已不在 newPersons 里，按它仍列在新增家人里，好撤销。 */
    fileItems: List<PersonPickItem>,
    /** 本地全部人员 —— 给"是我家的？"选人弹窗用。 */
    localItems: List<PersonPickItem>,
    /** localItems 的 id → 性别：选人弹窗只列与该新人同性别的人。 */
    localGenders: Map<String, Gender>,
    /** 称谓补全数；大于 0 时即使 Plan 为空也可确认。 */
    newAliases: Int,
    /** 为 true 时提供"替换本机"入口。 */
    canReplace: Boolean,
    busy: Boolean,
    onToggleCandidate: (remoteId: String) -> Unit,
    onPickAsLocal: (remoteId: String, localId: String) -> Unit,
    onUnpickAsLocal: (remoteId: String) -> Unit,
    onChooseConflict: (key: FamilyMerge.ConflictKey, takeRemote: Boolean) -> Unit,
    onConfirm: () -> Unit,
    /** 空 Plan 时的完成出口。 */
    onFinish: () -> Unit,
    onReplace: () -> Unit,
    onBack: () -> Unit,
) {
    // Holds the remote id whose picker is open, and null while no picker is open. The "是我家的？"
    // button sets it, and the picker at the end of this function clears it on pick or dismiss.
    var pickFor by remember { mutableStateOf<String?>(null) }   // newPersons 的 remote id

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("来自 $sharerName 的家人资料", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // Counts every supplementary write, including personUpdates and dateUpdates, which section
        // ③ does not itemise. For example, 2 phones, 1 date, 0 avatars, 3 person updates and 0
        // date updates give 6.
        val fills = plan.newPhones.size + plan.newDates.size + plan.avatarAdds.size +
                plan.personUpdates.size + plan.dateUpdates.size
        // Only candidates and field conflicts need an answer from the user, so relation conflicts,
        // which are only reported, are left out of this count.
        val asks = plan.candidates.size + plan.conflicts.size
        Text(
            "新增 ${plan.newPersons.size} 位家人 · 补充 $fills 项 · $asks 处要你确认",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // 空 Plan：没有可合并的内容，只给完成和返回。
        if (plan.nothingToShow() && newAliases == 0) {
            // This branch is taken only when newAliases is also 0, because alias fill-ins alone
            // still count as a write that the normal confirm button handles.
            Spacer(Modifier.height(16.dp))
            Text(
                "没有新内容",
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = onFinish, modifier = Modifier.fillMaxWidth(),
                shape = jrxActionShape()) { Text("好的（收下在你们家的称谓）") }
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("返回") }
            // Ends the Column early, so the confirm, replace and cancel buttons are not drawn for
            // an empty plan.
            return@Column
        }

        // ① 疑似同人 —— 用户点头才并
        if (plan.candidates.isNotEmpty()) {
            MergeSectionTitle("可能是同一人")
            plan.candidates.forEach { c ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The tick comes from whether the remote id is already in plan.idMap. A toggle
                    // shows up only after the caller rebuilds the plan in response to
                    // onToggleCandidate.
                    Checkbox(
                        checked = c.remoteId in plan.idMap,
                        onCheckedChange = { onToggleCandidate(c.remoteId) },
                    )
                    Column(Modifier.weight(1f)) {
                        Text("资料里的「${c.remoteName}」就是你家的「${c.localName}」？",
                            style = MaterialTheme.typography.bodyLarge)
                        Row {
                            Text(
                                c.desc,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            if (c.nameDiffers) {
                                Text(
                                    " · 名字不同",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.tertiary,
                                )
                            }
                        }
                        // Warns that leaving this box unticked would make the relationships
                        // contradict each other. It is shown only when the candidate carries that
                        // flag.
                        if (c.conflictIfDeclined) {
                            Text("不合并会产生关系矛盾",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }

        // ② 新增家人 —— 逐人可指认为你家已有的那位
        val listed = fileItems.filter { f -> f.personId in manualNames || plan.newPersons.any { it.id == f.personId } }
        // listed keeps fileItems order and also includes people who are already manually mapped,
        // found through manualNames, even though they have left newPersons, so that their undo
        // button stays visible. For example, with file people A, B, C, newPersons {B} and
        // manualNames {C}, it lists B then C.
        if (listed.isNotEmpty()) {
            MergeSectionTitle("新增家人")
            listed.forEach { np ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // New people without a computed title fall back to a placeholder label instead
                    // of showing an empty string.
                    val title = newTitles[np.personId] ?: "暂无称谓"
                    Text(
                        "${np.name} · $title",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // A name in manualNames means this person is already linked to a local person,
                    // so the row offers undo instead of opening the picker again.
                    val manual = manualNames[np.personId]
                    if (manual != null) {
                        TextButton(onClick = { onUnpickAsLocal(np.personId) }) {
                            Text("已认作 $manual（撤销）", softWrap = false, maxLines = 1)
                        }
                    } else {
                        TextButton(onClick = { pickFor = np.personId }) { Text("是我家的？") }
                    }
                }
            }
        }

        // ③ 补充内容 —— 按类别汇总条数
        val fillParts = buildList {
            // Only non-empty categories are joined. For example, 2 phones and 1 avatar read "手机号 2
            // 个、头像 1 张".
            if (plan.newPhones.isNotEmpty()) add("手机号 ${plan.newPhones.size} 个")
            if (plan.newDates.isNotEmpty()) add("日期 ${plan.newDates.size} 个")
            if (plan.avatarAdds.isNotEmpty()) add("头像 ${plan.avatarAdds.size} 张")
        }
        if (fillParts.isNotEmpty()) {
            MergeSectionTitle("补充内容")
            Text(fillParts.joinToString("、"), style = MaterialTheme.typography.bodyMedium)
        }

        // ④ 不一致 —— 逐项选保留哪一边
        if (plan.conflicts.isNotEmpty()) {
            MergeSectionTitle("不一致")
            plan.conflicts.forEach { c ->
                Text("${c.personName} · ${c.fieldLabel}", style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The two radio buttons mirror c.takeRemote: false selects the local value and
                    // true selects the remote value. Each click reports the choice through
                    // onChooseConflict with the conflict's key.
                    RadioButton(selected = !c.takeRemote,
                        onClick = { onChooseConflict(c.key, false) })
                    Text("保留我的：${c.localValue}", style = MaterialTheme.typography.bodyMedium)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = c.takeRemote,
                        onClick = { onChooseConflict(c.key, true) })
                    Text("用对方的：${c.remoteValue}", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // ⑤ 关系矛盾 —— 仅告知，不写入
        if (plan.relationConflicts.isNotEmpty()) {
            // These entries are displayed in the error colour, and no control here lets the user
            // accept them.
            MergeSectionTitle("关系矛盾（不会写入）")
            plan.relationConflicts.forEach { rc ->
                Text("${rc.desc}：${rc.reason}", style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error)
            }
        }

        Spacer(Modifier.height(16.dp))
        // Confirm is enabled when the plan has writes or there are alias fill-ins, and no
        // operation is running. For example, an otherwise empty plan with newAliases = 3 still
        // reaches this button enabled.
        val canConfirm = (plan.hasWrites() || newAliases > 0) && !busy
        Button(
            onClick = onConfirm, modifier = Modifier.fillMaxWidth(), enabled = canConfirm,
            shape = jrxActionShape(),
        ) { Text("确认合并") }
        // The replace option appears only when the caller allows it, and it is disabled while
        // busy, like the cancel button.
        if (canReplace) {
            TextButton(onClick = onReplace, modifier = Modifier.fillMaxWidth(),
                enabled = !busy) { Text("使用此资料替换本机") }
        }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text("取消")
        }
    }

    // The picker is drawn outside the scrolling Column, so it is not placed inside the scrolled
    // content. It stays open while pickFor is non-null.
    pickFor?.let { remoteId ->
        val newPersonGender = plan.newPersons.firstOrNull { it.id == remoteId }?.gender
        // 只列尚未被映射、且与该新人同性别的本地人员
        val mapped = plan.mapping.values.toSet()
        // Local people who are already a value in plan.mapping are left out, and so are people
        // whose gender differs from the new person's. If the remote id is no longer in newPersons,
        // newPersonGender is null, and only local ids with no entry in localGenders match.
        val assignable = localItems.filter { m ->
            m.personId !in mapped && localGenders[m.personId] == newPersonGender
        }
        // Picking reports the pair and then clears pickFor, which closes the dialog on the same
        // interaction.
        PersonPickerDialog(
            title = "是我家的哪一位？",
            items = assignable,
            selectedId = null,
            onDismiss = { pickFor = null },
            onPick = { p -> onPickAsLocal(remoteId, p.personId); pickFor = null },
        )
    }
}

/**
 * Draws a section heading with a 16dp gap above it, which separates consecutive sections in the
 * scrolling preview.
 */
@Composable
private fun MergeSectionTitle(text: String) {
    Text(text, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall)
}

/**
 * 无共同家人时的手动指认：把资料里的某人指认为我家的某人后合并；
 * 或选资料里的一位家人并说明与自己的关系，以此建立桥接。
 */
@Composable
fun CommonAnchorDialog(
    candidates: List<PersonPickItem>,
    /** 资料里人员 id → 性别：选"我家的哪一位"时按已选的资料里那位过滤。 */
    fileGenders: Map<String, Gender>,
    /** 本地全部人员。 */
    localItems: List<PersonPickItem>,
    /** localItems 的 id → 性别。 */
    localGenders: Map<String, Gender>,
    /** (资料里的 id, 我家的 id)。 */
    onPick: (String, String) -> Unit,
    /** (资料里的锚点 id, 与锚点的关系)。 */
    onBridge: (String, RelationRole) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picked remote person drives the gender filter for the local picker. Choosing a new
    // remote person also clears localPick, so a previous local choice cannot stay paired with a
    // person of another gender.
    var remotePick by remember { mutableStateOf<PersonPickItem?>(null) }
    var localPick by remember { mutableStateOf<PersonPickItem?>(null) }
    var bridge by remember { mutableStateOf<PersonPickItem?>(null) }
    var role by remember { mutableStateOf<RelationRole?>(null) }
    // Selects which picker the when block below shows; null shows none. The three accepted strings
    // must match the branch labels exactly, or nothing opens.
    var picking by remember { mutableStateOf<String?>(null) }    // REMOTE | LOCAL | BRIDGE

    // confirmButton is empty because both actions are inline buttons in the body. The "好的" button
    // only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("好的") } },
        title = { Text("手动指认") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "如果资料里有你家已录入的人，先指认一下，合并会更准。",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("资料里的")
                    TextButton(onClick = { picking = "REMOTE" }) {
                        Text(remotePick?.label ?: "选人", color = pickColor(remotePick == null))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("就是我家的")
                    // Disabled until a remote person is chosen, because the local list is filtered
                    // by that person's gender.
                    TextButton(onClick = { picking = "LOCAL" }, enabled = remotePick != null) {
                        Text(localPick?.label ?: "选人", color = pickColor(localPick == null))
                    }
                }
                // The delegated state is copied into locals so they can be null-checked and
                // smart-cast before onPick is called.
                TextButton(
                    enabled = remotePick != null && localPick != null,
                    onClick = {
                        val remote = remotePick
                        val local = localPick
                        if (remote != null && local != null) onPick(remote.personId, local.personId)
                    },
                ) { Text("指认并合并") }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text("没有共同的家人：", style = MaterialTheme.typography.bodyMedium)
                // NewSelfForm is reused with a constant empty first value and a no-op handler. Its
                // picker slot opens the BRIDGE picker, and its role slot writes into role.
                NewSelfForm(
                    "",
                    {},
                    bridge?.label,
                    { picking = "BRIDGE" },
                    role,
                    { role = it },
                    null,
                    false,
                )
                // Bridging needs both an anchor person from the file and a relation to that
                // person. Until both are set, the button stays disabled and onBridge is never
                // reached.
                TextButton(
                    enabled = bridge != null && role != null,
                    onClick = {
                        val anchor = bridge
                        val relation = role
                        if (anchor != null && relation != null) onBridge(anchor.personId, relation)
                    },
                ) { Text("以我家家人出现") }
            }
        },
    )

    // Each branch clears picking when the user picks or dismisses, which returns the dialog to the
    // state where no picker is shown.
    when (picking) {
        "REMOTE" -> PersonPickerDialog(
            title = "资料里的家人",
            items = candidates,
            selectedId = remotePick?.personId,
            onPick = { p ->
                remotePick = p
                localPick = null
                picking = null
            },
            onDismiss = { picking = null },
        )
        "LOCAL" -> {
            // 只列与已选的资料里那位同性别的本地人员
            val pickable = localItems.filter { localGenders[it.personId] == fileGenders[remotePick?.personId] }
            // pickable holds local people whose gender equals the selected remote person's gender
            // in fileGenders. If that person has no entry there, only local people with no entry
            // in localGenders are offered.
            PersonPickerDialog(
                title = "我家的哪一位？",
                items = pickable,
                selectedId = localPick?.personId,
                onPick = { p ->
                    localPick = p
                    picking = null
                },
                onDismiss = { picking = null },
            )
        }
        "BRIDGE" -> PersonPickerDialog(
            title = "选择资料里的家人",
            items = candidates,
            selectedId = bridge?.personId,
            onPick = { p ->
                bridge = p
                picking = null
            },
            onDismiss = { picking = null },
        )
        else -> {}
    }
}

/** 选人按钮的字色：未选时用主色提示，选中后退回常规字色。 */
@Composable
private fun pickColor(unpicked: Boolean): Color =
    if (unpicked) MaterialTheme.colorScheme.primary else Color.Unspecified
