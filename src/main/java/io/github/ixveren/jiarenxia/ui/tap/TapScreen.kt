/*
 * Draws the tap-to-connect page from the view model's single state flow and wires the phone's NFC
 * to it. A resume effect reports NFC support to the view model. While a role is set, the effect
 * turns on reader mode or card emulation through MainActivity and undoes it on pause or when the
 * role changes. The page then branches on the stage. The ceremony and the merge preview take the
 * whole screen and return early; every other stage draws its prompts in one scrolling column. Each
 * button only calls a view-model method, which moves the stage on.
 */
package io.github.ixveren.jiarenxia.ui.tap

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.MainActivity
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.ui.designsystem.PageHeader
import io.github.ixveren.jiarenxia.ui.designsystem.jrxActionShape
import io.github.ixveren.jiarenxia.ui.share.MergePreviewContent
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Confirm
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.SessionMode
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Stage

/** 碰一碰页面（路由 tap/{kind}）：按 [TapUiState.Stage] 显示各步，读卡与卡片模式跟着角色开关。 */
@Composable
fun TapScreen(onBack: () -> Unit, viewModel: TapViewModel = hiltViewModel()) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // The page must be hosted in MainActivity; any other host fails this cast.
    val activity = LocalContext.current as MainActivity
    // Nothing listens until a role is both ready and chosen, and never while NFC is missing or
    // switched off.
    val listening = ui.roleReady && ui.roleChosen && ui.stage != Stage.NO_NFC && ui.stage != Stage.NFC_OFF
    // Runs on every resume and again whenever listening or the role changes, so coming back from
    // the system NFC settings re-checks NFC. The dispose block of the previous run always runs
    // before the next run.
    LifecycleResumeEffect(listening, ui.isReader) {
        val nfc = NfcAdapter.getDefaultAdapter(activity)
        // hce reports the host card emulation feature flag, which the card role depends on.
        viewModel.checkNfc(
            supported = nfc != null,
            enabled = nfc?.isEnabled == true,
            hce = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION),
        )
        // 读卡端开读卡模式；卡片端把 HCE 的应答交给本页的卡。收起时按开的时候的角色关，不读换过的新角色。
        val reader = listening && ui.isReader
        val card = listening && !ui.isReader
        // Tags that reader mode discovers go straight to the view model.
        if (reader) activity.setTapReader(viewModel::onTagDiscovered)
        if (card) {
            // The view model's card is activated before the activity starts routing to it. On
            // pause the order is reversed: routing stops first, then the card is deactivated.
            viewModel.activateCard()
            activity.setTapCard(true)
        }
        onPauseOrDispose {
            if (reader) activity.setTapReader(null)
            if (card) {
                activity.setTapCard(false)
                viewModel.deactivateCard()
            }
        }
    }
    if (ui.stage == Stage.SHOW) {
        // The ceremony replaces the whole page, including the header and stage list below.
        // showWife is isMale != halvesSwapped: a male phone with no swap gets true, and each swap
        // flips it. A missing startAt becomes 0 minus the offset, a time long past, so the heart
        // shows at once. Memorial text reaches the heart only in memorial mode.
        HeartShow(
            myName = ui.selfName,
            peerName = ui.peerName,
            showWife = ui.isMale != ui.halvesSwapped,
            viaLabels = ui.familyLabels,
            moreLabelsCount = ui.familyLabelsExtra,
            peerFamilyUnlocked = false,
            insigniaRemainingHours = 0L,
            // startAt 在双方共用的时钟上；换回本机时钟。
            ceremonyStartedAtMs = (ui.startAt ?: 0L) - ui.clockOffsetMs,
            onToggleSide = viewModel::swapHalf,
            onBack = onBack,
            onContact = {},
            onEntryClick = onBack,
            weddingWords = ui.theirWords,
            onReplay = viewModel::replay,
            memorialLine = if (ui.sessionMode == SessionMode.MEMORIAL) ui.memorialLine else "",
            memorialHint = ui.memorialHint.takeIf { ui.sessionMode == SessionMode.MEMORIAL },
        )
        return
    }
    val plan = ui.relPlan
    // The merge preview takes over only once a plan exists. Until then, REL_PREVIEW falls through
    // to the waiting text in the stage list below. Replacing is not offered from this page.
    if (ui.stage == Stage.REL_PREVIEW && plan != null) {
        Column {
            ui.relError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            MergePreviewContent(
                sharerName = ui.relPeerName, plan = plan, newTitles = ui.relNewTitles, manualNames = ui.relManualNames,
                fileItems = ui.relPeerPersons,
                localItems = ui.relLocalPersons, localGenders = ui.relLocalGenders, newAliases = ui.relNewAliases,
                canReplace = false, busy = ui.relBusy,
                onToggleCandidate = viewModel::relToggleCandidate, onPickAsLocal = viewModel::relPickAsLocal,
                onUnpickAsLocal = viewModel::relUnpickAsLocal, onChooseConflict = viewModel::relChooseConflict,
                onConfirm = viewModel::confirmRelImport, onFinish = viewModel::finishRel, onReplace = {},
                onBack = viewModel::backToRelPick,
            )
        }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The header names the kind of tap, relatives or spouse, from tapKind.
        PageHeader { Text(if (ui.tapKind == TapProtocol.KIND_RELATIVES) "碰一碰互加亲人" else "碰一碰结为夫妻") }
        Column(Modifier.padding(16.dp)) {
            (ui.notice ?: ui.transientHint)?.let { Note(it) }
            when (ui.stage) {
                Stage.CHECKING -> Text("正在准备…")
                Stage.NO_NFC -> Text("这部手机不能碰一碰（没有 NFC 或不支持卡片模拟）")
                Stage.NFC_OFF -> Text("请先在系统设置里打开 NFC，再回到这里")
                Stage.CHOOSE_ROLE -> {
                    Text("两部手机一部读卡、一部当卡片")
                    Action("我来读卡") { viewModel.chooseRole(true) }
                    Action("我当卡片") { viewModel.chooseRole(false) }
                    // Flips between the two tap kinds before a role is picked.
                    TextButton(onClick = { viewModel.chooseKind(if (ui.tapKind == TapProtocol.KIND_RELATIVES) TapProtocol.KIND_SPOUSE else TapProtocol.KIND_RELATIVES) }) {
                        Text(if (ui.tapKind == TapProtocol.KIND_RELATIVES) "改为结为夫妻" else "改为互加亲人")
                    }
                }
                Stage.REL_SCOPE -> {
                    Text("选择要发给对方的家人")
                    // Branch buttons apply a preset selection, and the checks below toggle single
                    // people.
                    Row { ui.scopeAvailBranches.forEach { b -> TextButton(onClick = { viewModel.applyScopeBranch(b) }) { Text(b.label) } } }
                    ui.scopeItems.forEach { p -> Check(p.label, p.personId in ui.scopeSelected) { viewModel.toggleScopePerson(p.personId) } }
                    // A non-null scopeWarn lists the chosen people who don't connect to the self
                    // person. The user can send anyway or dismiss the warning and keep choosing.
                    ui.scopeWarn?.let {
                        Note("有 ${it.size} 位和“我”连不上")
                        Action("仍然发送") { viewModel.scopeWarnProceed() }
                        TextButton(onClick = viewModel::scopeWarnDismiss) { Text("再选选") }
                    }
                    Action("确定") { viewModel.confirmScope() }
                    TextButton(onClick = viewModel::backToRole) { Text("重新选角色") }
                }
                Stage.WAITING -> {
                    Text(if (ui.isReader) "请把手机背面贴到对方手机背面" else "等对方的手机来碰", style = MaterialTheme.typography.titleMedium)
                    // Both flags are set here, before contact. The update option appears only on a
                    // phone that is already paired.
                    Check("演练（只放仪式，不改资料）", ui.rehearsal) { viewModel.setRehearsal(!ui.rehearsal) }
                    if (ui.paired) Check("更新家人资料", ui.wantUpdate) { viewModel.setWantUpdate(!ui.wantUpdate) }
                    // Swapping changes isReader, which re-runs the resume effect and switches
                    // between reader mode and card emulation.
                    TextButton(onClick = viewModel::toggleRole) { Text("交换连接方式") }
                    TextButton(onClick = viewModel::backToRole) { Text("重新选角色") }
                }
                Stage.EXCHANGING -> {
                    Text("正在和 ${ui.peerName} 交换资料…", style = MaterialTheme.typography.titleMedium)
                    if (ui.memorialLine.isNotEmpty()) Text(ui.memorialLine)
                    ui.memorialHint?.let { Note(it) }
                }
                Stage.CONFIRMING -> {
                    // NONE and FAMILY_CANDIDATES both fall into the candidate list, where blocking
                    // candidates are marked as needing confirmation. The two buttons below answer
                    // whichever question is showing.
                    when (ui.confirm) {
                        Confirm.SPOUSE_CANDIDATE -> Text("${ui.peerName} 就是你已录入的配偶 ${ui.confirmSpouseName} 吗？")
                        Confirm.PAIR_MISMATCH -> Text(if (ui.pairingsDiffer) "两部手机的配对记录不同，要重新配对吗？" else "只有一部手机有配对记录，要重新配对吗？")
                        else -> {
                            Text("这些人可能是同一人，勾选后合并")
                            ui.candidates.forEach { c ->
                                Check("${c.remoteName} 就是 ${c.localName}" + if (c.blocking) "（须确认）" else "", c.remoteId in ui.candidatesSelected) {
                                    viewModel.toggleCandidate(c.remoteId)
                                }
                            }
                        }
                    }
                    Action("确认") { viewModel.confirmPending() }
                    TextButton(onClick = viewModel::declinePending) { Text("不是") }
                }
                Stage.UPDATE_PREVIEW -> {
                    Text("${ui.peerName} 带来的更新", style = MaterialTheme.typography.titleMedium)
                    // Counts come from the update plan, and conflicts are listed as notes.
                    // Candidates can still be ticked before confirming the update.
                    Text("新家人 ${ui.updatePlanNewPersons} 位 · 关系 ${ui.updatePlanNewRelationships} 条 · 电话 ${ui.updatePlanNewPhones} 个 · 日子 ${ui.updatePlanNewDates} 个 · 已对上 ${ui.updatePlanMapped} 位")
                    ui.updatePlanConflicts.forEach { Note(it) }
                    ui.candidates.forEach { c ->
                        Check("${c.remoteName} 就是 ${c.localName}", c.remoteId in ui.candidatesSelected) { viewModel.toggleCandidate(c.remoteId) }
                    }
                    Action("更新") { viewModel.confirmUpdate() }
                    TextButton(onClick = viewModel::cancelUpdate) { Text("取消") }
                }
                Stage.ERROR -> {
                    Text(ui.error ?: "出错了", color = MaterialTheme.colorScheme.error)
                    Action("重试") { viewModel.retry() }
                }
                Stage.REL_IDENTIFY -> RelIdentify(ui, viewModel)
                Stage.REL_PICK -> {
                    Text("要把 ${ui.relPeerName} 家的哪些人加进来？")
                    // The peer's self person always shows as checked, whatever the selection set
                    // holds.
                    ui.relPeerPersons.forEach { p ->
                        Check(p.label, p.personId == ui.relPeerSelfId || p.personId in ui.relPickSelected) { viewModel.toggleRelPick(p.personId) }
                    }
                    ui.relPickWarn?.let {
                        Note("有 ${it.size} 位和 ${ui.relPeerName} 连不上")
                        Action("仍然继续") { viewModel.relPickProceed() }
                        TextButton(onClick = viewModel::relPickWarnDismiss) { Text("再选选") }
                    }
                    Action("下一步") { viewModel.confirmRelPick() }
                    TextButton(onClick = viewModel::skipRelatives) { Text("这次不加") }
                }
                // Reached only while the plan is still null, because a non-null plan returned
                // earlier.
                Stage.REL_PREVIEW -> Text("正在合并…")
                Stage.REL_DONE -> {
                    Text(ui.relResult ?: "完成", style = MaterialTheme.typography.titleMedium)
                    Action("完成", onBack)
                }
                // SHOW already returned above; this branch only keeps the when exhaustive.
                Stage.SHOW -> Unit
            }
        }
    }
}

/** 认人：对方的“我”是本机的谁，或是新家人（选一位家人和关系）。 */
@Composable
private fun RelIdentify(ui: TapUiState, viewModel: TapViewModel) {
    // The chosen anchor lives only in this composition, not in the view model, so it is lost once
    // this stage leaves the screen.
    var anchor by remember { mutableStateOf<String?>(null) }
    Text("${ui.relPeerName} 是你家里的谁？")
    ui.rejectReason?.let { Note(it) }
    // Only local people whose recorded gender matches the peer's self gender can be picked as the
    // same person. Someone with no gender entry never matches.
    val same = ui.relLocalPersons.filter { ui.relLocalGenders[it.personId] == ui.relPeerSelfGender }
    same.forEach { p -> Action("就是 ${p.label}") { viewModel.answerPeerIs(p.personId) } }
    Text("还是新家人：是哪位家人的什么人？", Modifier.padding(top = 12.dp))
    ui.relLocalPersons.forEach { p -> Check(p.label, anchor == p.personId) { anchor = p.personId } }
    // Once an anchor is picked, the roles offered are limited to the peer's gender. Each role is
    // labelled from ROLE_LABELS by its step, falling back to the enum name.
    anchor?.let { a ->
        Row { RelationRole.entries.filter { it.gender == ui.relPeerSelfGender }.forEach { r ->
            TextButton(onClick = { viewModel.answerPeerNew(a, r) }) { Text(ROLE_LABELS[r.step] ?: r.name) }
        } }
    }
    TextButton(onClick = viewModel::skipRelatives) { Text("这次不加") }
}

@Composable
private fun Note(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.tertiary, modifier = Modifier.padding(vertical = 4.dp))
}

/**
 * The spacer above each full-width button keeps stacked buttons apart.
 */
@Composable
private fun Action(text: String, onClick: () -> Unit) {
    Spacer(Modifier.height(8.dp))
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = jrxActionShape()) { Text(text) }
}

/**
 * Both the row and the box call onToggle. The checked state comes only from the caller, so nothing
 * changes on screen until new state arrives.
 */
@Composable
private fun Check(text: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Text(text)
    }
}

/**
 * Keyed by the step letter of RelationRole; upper and lower case keys separate older from younger
 * siblings.
 */
private val ROLE_LABELS = mapOf(
    'F' to "父亲", 'M' to "母亲", 'H' to "丈夫", 'W' to "妻子", 'S' to "儿子",
    'D' to "女儿", 'B' to "哥哥", 'b' to "弟弟", 'Z' to "姐姐", 'z' to "妹妹",
)
