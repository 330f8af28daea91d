/*
 * Turns a person's flat list of PersonFact records into the grouped chip card titled 关于TA, along
 * with the add and edit dialog behind it. aboutGroups orders the facts into titled groups, and
 * factChipText formats each chip. AboutCard shows either an empty state or those groups, and keeps
 * one nullable dialog target in remembered state; setting the target opens FactDialog and clearing
 * it closes the dialog. FactDialog owns the editor's field state, derives the label to store and
 * whether saving is allowed, and feeds the stateless FactEditorBody. Saving and deleting leave
 * through the onAdd, onUpdate and onDelete callbacks, after which the target is cleared.
 */
package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.FACT_SIZE_LABELS
import io.github.ixveren.jiarenxia.core.model.FactCategory
import io.github.ixveren.jiarenxia.core.model.PersonFact
import io.github.ixveren.jiarenxia.ui.designsystem.DialogTitle
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import java.time.LocalDate

/**
 * 「关于TA」分组：尺码为单独一组（按预设尺码顺序），
 * 其余按类别固定顺序，自定义按 label 分组；组内按记录时间排列。
 * 组标题即 Chip 分组标题。
 */
internal fun aboutGroups(facts: List<PersonFact>): List<Pair<String, List<PersonFact>>> {
    // Groups are appended in display order: the size group first, then the five fixed categories,
    // then the custom groups.
    val result = mutableListOf<Pair<String, List<PersonFact>>>()
    // Ties on createdAt fall back to id, so two facts created at the same instant still keep a
    // fixed order between recompositions.
    val byTime = compareBy<PersonFact>({ it.createdAt }, { it.id })

    // A label's position in FACT_SIZE_LABELS is its sort key. A null label or a label outside the
    // presets gets Int.MAX_VALUE, so it sorts after every preset and then by time. For example, a
    // preset at index 0 comes before one at index 2, and a self-named size such as 腰围 comes last.
    val sizeFacts = facts.filter { it.category == FactCategory.SIZE }
        .sortedWith(compareBy<PersonFact> { FACT_SIZE_LABELS.indexOf(it.label).let { i -> if (i >= 0) i else Int.MAX_VALUE } }
            .then(byTime))
    // An empty group is never added, so the card never shows a title without chips.
    if (sizeFacts.isNotEmpty()) result.add("尺码" to sizeFacts)

    // This list alone fixes the order of the non-size, non-custom groups, and each group's title
    // is the category's label. Facts in any category not named here, and not SIZE or CUSTOM, end
    // up in no group.
    listOf(FactCategory.FOOD_LIKE, FactCategory.FOOD_AVOID, FactCategory.HEALTH, FactCategory.HOBBY, FactCategory.WISH)
        .forEach { category ->
            val group = facts.filter { it.category == category }.sortedWith(byTime)
            // A category with no facts is skipped, as with the size group.
            if (group.isNotEmpty()) result.add(category.label to group)
        }

    // Custom facts with a null label are grouped under 其他, together with any custom fact whose own
    // label is literally 其他.
    val customGroups = facts.filter { it.category == FactCategory.CUSTOM }
        .groupBy { it.label ?: "其他" }
        .mapValues { (_, items) -> items.sortedWith(byTime) }
    // groupBy never yields an empty list, so first() is always present here. After the sort above,
    // first() is the group's earliest fact, which makes custom groups appear in the order they
    // were first used, with ties broken by label.
    val customOrdered = customGroups.entries
        .sortedWith(compareBy({ it.value.first().createdAt }, { it.key }))
        .map { (label, items) -> label to items }
    result.addAll(customOrdered)

    return result
}

/**
 * 事实 Chip 文案：
 * - 尺码：label + content 合并，如「鞋码 37」；
 * - 其余：content；
 * - 记录超过 1 年：末尾追加「· 2023年」。
 */
internal fun factChipText(fact: PersonFact, today: LocalDate): String {
    // Only sizes show their label, because the other categories already carry it in the group
    // title. Null parts are dropped, so a size with label 鞋码 and content 37 gives 鞋码 37, and a
    // null label gives just 37.
    val body = if (fact.category == FactCategory.SIZE) {
        listOfNotNull(fact.label, fact.content).joinToString(" ")
    } else {
        fact.content
    }
    // Age is counted in whole days between the two dates. A record 366 days old gets the year
    // suffix, one exactly 365 days old does not, and a future recordedOn gives a negative age and
    // no suffix.
    val ageDays = today.toEpochDay() - fact.recordedOn.toEpochDay()
    return if (ageDays > 365) "$body · ${fact.recordedOn.year}年" else body
}

/**
 * 「关于TA」卡片。
 *
 * 两态：
 * - 空：引导文案 + 类别 Chip，点击弹对应类别的添加弹窗；
 * - 有项：分组展示（见 [aboutGroups]），「添加」进选类别 → 填写；
 *   点任意项 → 弹窗「编辑 / 删除」。
 *
 * 已故时不提供尺码与心愿两类。
 */
@Composable
internal fun AboutCard(
    facts: List<PersonFact>,
    deceased: Boolean,
    today: LocalDate,
    onAdd: (FactCategory, label: String?, text: String) -> Unit,
    onUpdate: (factId: String, label: String?, text: String) -> Unit,
    onDelete: (factId: String) -> Unit,
) {
    // Keeps FactCategory.entries declaration order. The same filtered list drives the empty-state
    // chips, the default category for 添加 and the choices shown in the dialog.
    val categories = FactCategory.entries.filter {
        !(deceased && (it == FactCategory.SIZE || it == FactCategory.WISH))
    }
    // A null target means no dialog is shown. A target with a fact opens edit mode, and one
    // without a fact opens add mode for its category.
    var target by remember { mutableStateOf<FactDialogTarget?>(null) }
    JrxCard(Modifier.fillMaxWidth()) {
        SectionTitle("关于TA")
        if (facts.isEmpty()) {
            // 空态：引导文案 + 类别 Chip；点击直接进对应类别的添加弹窗
            Text(
                if (deceased) "记下TA爱吃的、爱做的，留作念想"
                else "记下TA的尺码、口味和心愿，买东西、做饭不用再问",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                categories.forEach { category ->
                    SuggestionChip(
                        onClick = { target = FactDialogTarget(category) },
                        label = { Text(category.label) },
                        icon = { Text("＋") },
                    )
                }
            }
        } else {
            // The spacer goes only between groups, never above the first one.
            aboutGroups(facts).forEachIndexed { index, (title, group) ->
                if (index > 0) Spacer(Modifier.height(4.dp))
                Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    group.forEach { fact ->
                        SuggestionChip(
                            onClick = { target = FactDialogTarget(fact.category, fact = fact) },
                            label = { Text(factChipText(fact, today)) },
                        )
                    }
                }
            }
            // Add starts on the first allowed category, and the user can switch category inside
            // the dialog.
            TextButton(onClick = { target = FactDialogTarget(categories.first()) }) { Text("添加") }
        }
    }
    // The dialog is drawn outside the card. Its onDismiss clears the target, which removes it from
    // composition and discards its remembered field state.
    target?.let { t ->
        FactDialog(
            target = t,
            availableCategories = categories,
            facts = facts,
            onAdd = onAdd,
            onUpdate = onUpdate,
            onDelete = onDelete,
            onDismiss = { target = null },
        )
    }
}

/**
 * 「关于TA」编辑区（添加 / 编辑弹窗正文）：添加时先选类别，尺码再选具体哪一项，
 * 选「其他」时自填名称；编辑时末尾显示记录时间。
 * 名称限 8 字，内容限 40 字。
 */
@Composable
internal fun FactEditorBody(
    mode: FactEditorMode,
    availableCategories: List<FactCategory>,
    category: FactCategory,
    sizeChoice: String,
    otherSizeLabel: String,
    customLabel: String,
    content: String,
    originalContent: String?,
    recordedOn: LocalDate?,
    onCategoryChange: (FactCategory) -> Unit,
    onSizeChoiceChange: (String) -> Unit,
    onOtherSizeLabelChange: (String) -> Unit,
    onCustomLabelChange: (String) -> Unit,
    onContentChange: (String) -> Unit,
) {
    // Holds no state of its own. Every value comes from the caller and every edit goes back out
    // through the callbacks, so the caller has to write the values back for the fields to change.
    Column {
        // The category picker appears only when adding, so editing can never change a fact's
        // category.
        if (mode == FactEditorMode.ADD) {
            Text("分类", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                availableCategories.forEach { option ->
                    FilterChip(
                        selected = option == category,
                        onClick = { onCategoryChange(option) },
                        label = { Text(option.label) },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        when (category) {
            FactCategory.SIZE -> {
                // The choice of size item is likewise offered only when adding. In edit mode the
                // item is fixed, and only its content can change.
                if (mode == FactEditorMode.ADD) {
                    Text("哪一项", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (FACT_SIZE_LABELS + "其他").forEach { option ->
                            FilterChip(
                                selected = sizeChoice == option,
                                onClick = { onSizeChoiceChange(option) },
                                label = { Text(option) },
                            )
                        }
                    }
                    // The free name field appears only for 其他, and input is cut to 8 characters as
                    // it is typed.
                    if (sizeChoice == "其他") {
                        OutlinedTextField(
                            value = otherSizeLabel,
                            onValueChange = { onOtherSizeLabelChange(it.take(8)) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("名称") },
                            placeholder = { Text("比如：腰围") },
                            singleLine = true,
                        )
                    }
                }
                // 添加时统一叫「尺码」；编辑时显示具体是哪一项
                val fieldLabel = if (mode == FactEditorMode.EDIT) {
                    // When editing, the field's label names the actual item, such as 鞋码, or the
                    // self-entered name when the choice is 其他.
                    if (sizeChoice == "其他") otherSizeLabel else sizeChoice
                } else {
                    "尺码"
                }
                // Returns null for 其他 or for any non-preset choice, in which case no placeholder
                // is shown.
                val placeholder = sizePlaceholder(sizeChoice)
                // Content is cut to 40 characters on every change. The supporting line appears
                // only when originalContent is non-null, and FactDialog sets that only when adding
                // a preset size that already has a record.
                OutlinedTextField(
                    value = content,
                    onValueChange = { onContentChange(it.take(40)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(fieldLabel) },
                    placeholder = placeholder?.let { hint -> { Text(hint) } },
                    supportingText = originalContent?.let { old -> { Text("原来记的是 $old，保存后会替换") } },
                    singleLine = true,
                )
            }
            // Custom facts need both a name and content, and the two fields use the same 8 and 40
            // character limits as the size fields.
            FactCategory.CUSTOM -> {
                OutlinedTextField(
                    value = customLabel,
                    onValueChange = { onCustomLabelChange(it.take(8)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("名称") },
                    placeholder = { Text("比如：喜欢的颜色") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = content,
                    onValueChange = { onContentChange(it.take(40)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("内容") },
                    placeholder = { Text("比如：蓝色") },
                    singleLine = true,
                )
            }
            else -> {
                // All remaining categories share one content field, and only the placeholder
                // varies by category.
                OutlinedTextField(
                    value = content,
                    onValueChange = { onContentChange(it.take(40)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("内容") },
                    placeholder = { Text(categoryPlaceholder(category)) },
                    singleLine = true,
                )
            }
        }
        // The record date appears only in edit mode, and only when the caller passes a non-null
        // recordedOn; it is shown to the month.
        if (mode == FactEditorMode.EDIT && recordedOn != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "记录于 ${recordedOn.year}年${recordedOn.monthValue}月",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * 「关于TA」弹窗（添加 / 编辑共用）：类别 FilterChip + 尺码标签 Chip 组 + 内容输入。
 * 字段落地规则：
 * - SIZE：label = 所选尺码（选「其他」时为自填名称）；
 * - CUSTOM：label = 自定义输入、限 8 字；
 * - 其他：label = null。
 * 内容统一 ≤ 40 字。
 */
@Composable
private fun FactDialog(
    target: FactDialogTarget,
    availableCategories: List<FactCategory>,
    facts: List<PersonFact>,
    onAdd: (FactCategory, label: String?, text: String) -> Unit,
    onUpdate: (factId: String, label: String?, text: String) -> Unit,
    onDelete: (factId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The mode depends only on whether the target carries an existing fact.
    val mode = if (target.fact == null) FactEditorMode.ADD else FactEditorMode.EDIT
    // The category state is keyed on both the fact id and the target category, so switching to a
    // different target while the dialog is open resets it. The other fields are keyed on the fact
    // id only.
    var category by remember(target.fact?.id, target.category) {
        mutableStateOf(target.fact?.category ?: target.category)
    }
    val existingSizeLabel = target.fact?.takeIf { it.category == FactCategory.SIZE }?.label
    // A preset label is kept as it is. Otherwise adding starts on 鞋码, and editing starts on 其他:
    // for example, a size labelled 腰围 opens as 其他, with 腰围 in the name field.
    var sizeChoice by remember(target.fact?.id) {
        mutableStateOf(
            existingSizeLabel?.takeIf(FACT_SIZE_LABELS::contains)
                ?: if (target.fact == null) "鞋码" else "其他"
        )
    }
    // Filled only for a size fact whose label is not a preset. A null label passes the !in test,
    // but ?: turns the resulting null into an empty string.
    var otherLabel by remember(target.fact?.id) {
        mutableStateOf(
            target.fact?.takeIf { it.category == FactCategory.SIZE && it.label !in FACT_SIZE_LABELS }?.label ?: ""
        )
    }
    var customLabel by remember(target.fact?.id) {
        mutableStateOf(target.fact?.takeIf { it.category == FactCategory.CUSTOM }?.label ?: "")
    }
    var content by remember(target.fact?.id) { mutableStateOf(target.fact?.content ?: "") }

    // This is the label that gets saved. Switching category leaves the other fields' text in
    // state, but only the field matching the current category is ever used here.
    val effectiveLabel = when (category) {
        FactCategory.SIZE -> if (sizeChoice == "其他") otherLabel else sizeChoice
        FactCategory.CUSTOM -> customLabel
        else -> null
    }
    // 替换提示：录入尺码且该槽位已有旧记录时提示
    val sizeReplaceNote = if (target.fact == null && category == FactCategory.SIZE &&
        sizeChoice in FACT_SIZE_LABELS
    ) facts.firstOrNull { it.category == FactCategory.SIZE && it.label == sizeChoice }?.content else null
    // Trimming is used only for this check, so saving passes content exactly as typed, including
    // any surrounding spaces. A label is required only when category.needsLabel is true.
    val canSave = content.trim().isNotEmpty() && (!category.needsLabel || !effectiveLabel.isNullOrBlank())
    // Produces the same title that aboutGroups gives the fact's group, so the edit heading matches
    // the group the chip sits in.
    val groupTitle = target.fact?.let {
        if (it.category == FactCategory.CUSTOM) it.label ?: "其他" else it.category.label
    } ?: ""

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle(if (target.fact == null) "添加" else "编辑「$groupTitle」") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                FactEditorBody(
                    mode = mode,
                    availableCategories = availableCategories,
                    category = category,
                    sizeChoice = sizeChoice,
                    otherSizeLabel = otherLabel,
                    customLabel = customLabel,
                    content = content,
                    originalContent = sizeReplaceNote,
                    recordedOn = target.fact?.recordedOn,
                    onCategoryChange = {
                        category = it
                        if (it == FactCategory.SIZE) sizeChoice = "鞋码"
                    },
                    onSizeChoiceChange = { sizeChoice = it },
                    onOtherSizeLabelChange = { otherLabel = it },
                    onCustomLabelChange = { customLabel = it },
                    onContentChange = { content = it },
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = canSave,
                onClick = {
                    val fact = target.fact
                    if (fact == null) onAdd(category, effectiveLabel, content) else onUpdate(fact.id, effectiveLabel, content)
                    onDismiss()
                },
            ) { Text("保存") }
        },
        dismissButton = {
            if (target.fact != null) {
                // In edit mode 删除 sits beside 取消; in add mode only 取消 is shown.
                Row {
                    // Delete runs immediately, with no second confirmation, and then closes the
                    // dialog.
                    TextButton(onClick = {
                        onDelete(target.fact.id)
                        onDismiss()
                    }) { Text("删除") }
                    TextButton(onClick = onDismiss) { Text("取消") }
                }
            } else {
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
    )
}

/** 尺码预设的示例占位（仅输入框为空时显示） */
private fun sizePlaceholder(size: String): String? = when (size) {
    "鞋码" -> "比如：37"
    "上衣" -> "比如：L 或 170"
    "裤子" -> "比如：29 或 L"
    "戒指" -> "比如：12 号"
    else -> null
}

/** 各类别输入框占位 */
private fun categoryPlaceholder(category: FactCategory): String = when (category) {
    // SIZE and CUSTOM fall through to the empty string, but FactEditorBody only calls this
    // function for categories other than those two.
    FactCategory.FOOD_LIKE -> "比如：红烧肉"
    FactCategory.FOOD_AVOID -> "比如：不吃香菜"
    FactCategory.HEALTH -> "比如：青霉素过敏、血压偏高"
    FactCategory.HOBBY -> "比如：广场舞"
    FactCategory.WISH -> "比如：按摩椅"
    else -> ""
}
