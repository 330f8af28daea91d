package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.domain.merge.SpousePairing
import io.github.ixveren.jiarenxia.domain.merge.TapNegotiator
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.nfc.TapSession
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.SessionMode
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Stage
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TapViewModel(
    private val payloadFactory: TapPayloadFactory,
    private val session: TapSession,
) : ViewModel() {

    internal val _ui = MutableStateFlow(TapUiState())
    val ui: StateFlow<TapUiState> = _ui.asStateFlow()

    /** 界面回报的 NFC 可用性。 */
    private var nfcChecked: Boolean = false
    private var nfcSupported: Boolean = false
    private var nfcEnabled: Boolean = false


    /** 握手用的随机串，在本 ViewModel 实例内固定。 */
    private val sessionNonce: ByteArray =
        ByteArray(TapProtocol.NONCE_LEN).also { SecureRandom().nextBytes(it) }

    /** 交给 TapSession 激活的卡端。 */
    internal val card: TapProtocol.TapCard by lazy { TapServerCard(payloadFactory) }

    /** 本机身份 id（写入 Hello）。 */
    private var myId: String? = null

    /** 已保存的配对。 */
    internal var pairing: SpousePairing? = null

    /** 本端打包好的资料。 */
    @Volatile var ownPayload: ByteArray? = null
        private set

    private val payloadBusy = AtomicBoolean(false)

    /** 暂存的资料包。 */
    @Volatile internal var stashPayload: ByteArray? = null

    /** 亲缘关系模式下选中的范围。 */
    @Volatile internal var relScope: Set<String>? = null

    /** Hello 中附带的更新日期与留言。 */
    private var myDates: List<TapProtocol.DateWire>? = null
    private var myWords: String? = null

    /** 本端是否已提交。 */
    @Volatile internal var committed: Boolean = false

    /** 本轮已批准的成员 id。 */
    private val approvedIds = HashSet<String>()

    @Volatile private var negotiatedPairingId: String? = null

    /** 发给对端的线上状态与拒绝码。 */
    @Volatile internal var wireStatus: Byte = 0
    @Volatile internal var wireCode: Byte = 0

    /** 对端快照。 */
    @Volatile private var pendingRemote: SpouseMerge.Snapshot? = null

    /** 对端的 done 是否已到。 */
    @Volatile private var peerDoneArrived: Boolean = false

    /** 已见到的对端状态。 */
    @Volatile private var peerStatusSeen: Byte = 0

    /** 待提交的合并计划。 */
    @Volatile private var pendingCommitPlan: SpouseMerge.MergePlan? = null

    /** 对端本人的名字。 */
    @Volatile private var pendingPeerSelf: String = ""

    /** 对端本人的 id。 */
    @Volatile private var pendingPeerSelfId: String = ""

    @Volatile private var pendingLabels: List<TapUiState.FamilyLabel> = emptyList()

    @Volatile private var candidatesDecided: Boolean = false

    /** 与对端校准后的当前时间。 */
    internal fun sharedNow(): Long = System.currentTimeMillis() + _ui.value.clockOffsetMs

    /** 界面回报 NFC 状态后刷新阶段。 */
    fun checkNfc(supported: Boolean, enabled: Boolean, hce: Boolean = true) {
        nfcChecked = true
        nfcSupported = supported
        nfcEnabled = enabled
        nfcHce = hce
        refreshStage()
    }

    private var nfcHce: Boolean = false       // 本机是否支持 HCE 卡模拟

    /** 按当前事实刷新 NO_NFC/NFC_OFF/等待类阶段（流程进行中的阶段不动）。 */
    internal fun refreshStage() {
        // Until checkNfc has run, the stage is left alone so the default false flags cannot show
        // NO_NFC.
        if (!nfcChecked) return
        _ui.update { s ->
            when {
                // 流程进行中的阶段不覆盖
                s.stage == Stage.ERROR && !s.roleReady -> s
                s.stage == Stage.SHOW -> s
                s.stage == Stage.EXCHANGING -> s
                s.stage == Stage.CONFIRMING -> s
                s.stage == Stage.UPDATE_PREVIEW -> s
                s.stage == Stage.REL_IDENTIFY -> s
                s.stage == Stage.REL_PICK -> s
                s.stage == Stage.REL_PREVIEW -> s
                s.stage == Stage.REL_DONE -> s
                // Only the card side (not reader) needs HCE, so a reader without HCE can continue.
                !nfcSupported || (s.roleReady && !s.isReader && !nfcHce) -> s.copy(stage = Stage.NO_NFC)
                !nfcEnabled -> s.copy(stage = Stage.NFC_OFF)
                else -> s.copy(
                    stage = when {
                        !s.roleReady -> Stage.CHECKING
                        !s.roleChosen -> Stage.CHOOSE_ROLE
                        // Kind 1 must have a chosen scope before it can wait for a tap.
                        s.tapKind == 1.toByte() && relScope == null -> Stage.REL_SCOPE
                        else -> Stage.WAITING
                    },
                )
            }
        }
    }

    /** 记录所选角色后刷新阶段。 */
    fun chooseRole(reader: Boolean) {
        _ui.update {
            it.copy(
                isReader = reader,
                roleChosen = true,
                notice = null,
            )
        }
        refreshStage()
    }


    /** 需要本端资料包的会话模式。 */
    private fun needsPayload(mode: SessionMode): Boolean =
        mode == SessionMode.FIRST_MERGE || mode == SessionMode.UPDATE ||
            mode == SessionMode.REHEARSAL || mode == SessionMode.RELATIVES

    private fun ensurePayload() {
        // A payload packed earlier is reused, but the wire status is still refreshed in case the
        // stage has since become EXCHANGING.
        if (ownPayload != null) { payloadReady(); return }
        // Only the first caller starts packing; later calls return until the payload exists. On
        // success the flag stays set and later calls take the early path above; it is reset only
        // on failure, so a retry can pack again.
        if (!payloadBusy.compareAndSet(false, true)) return
        viewModelScope.launch {
            try {
                // 亲缘关系模式只打包已勾选的范围
                val sel = relScope.takeIf { _ui.value.sessionMode == SessionMode.RELATIVES }
                ownPayload = payloadFactory.pack(sel)
                payloadReady()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                payloadBusy.set(false)
                _ui.update { it.copy(stage = Stage.ERROR, commitError = "资料导出失败") }
            }
        }
    }

    /** 本端资料就绪 → 交换中时更新线上状态。 */
    private fun payloadReady() {
        val s = _ui.value
        // Outside EXCHANGING this does nothing, so a payload finished early does not change the
        // wire status.
        if (s.stage != Stage.EXCHANGING) return
        wireStatus = when (s.sessionMode) {
            SessionMode.UPDATE, SessionMode.RELATIVES -> 1
            else -> 2
        }.toByte()
    }




    // ---------- 数据阶段 ----------

    /** 本端的握手 Hello。 */
    internal fun ownHello() = TapProtocol.Hello(
        0,
        name = _ui.value.selfName,
        gender = (if (_ui.value.isMale) 0 else 1).toByte(),
        familyCount = _ui.value.selfFamilyCount,
        spouseName = _ui.value.selfSpouseName,
        rehearsal = _ui.value.rehearsal,
        pairingId = myId ?: "",
        packageId = pairing?.pairingId?.let { TapProtocol.fromHex(it) },
        nonce = sessionNonce,
        check = _ui.value.wantUpdate,
        updateDates = myDates,
        updateWords = myWords,
        kind = _ui.value.tapKind,
    )


    // ---------- 对接 ----------

    /** 激活卡端会话。 */
    fun activateCard() {
        session.activate(card)
    }

    /** 停止卡端会话。 */
    fun deactivateCard() {
        session.deactivate()
    }

    /** 收到对端 Hello：重置本轮状态，校验不过则报错，否则交给协商。 */
    internal suspend fun onPeerHello(h: TapProtocol.Hello) {
        val s = _ui.value
        // Hellos that arrive in any other stage are ignored.
        if (s.stage != Stage.WAITING && s.stage != Stage.EXCHANGING) return
        // All per-round state is cleared before validation, so a rejected or new Hello never sees
        // the previous round's plan, approvals or peer data.
        peerStatusSeen = 0
        peerDoneArrived = false
        committed = false
        pendingCommitPlan = null
        negotiatedPairingId = null
        approvedIds.clear()
        candidatesDecided = false
        stashPayload = null
        pendingPeerSelf = ""
        pendingPeerSelfId = ""
        pendingRemote = null
        pendingLabels = emptyList()
        // Validation runs only when both sides use kind 0; any other kind goes straight to
        // negotiation.
        val bad = if (h.kind == _ui.value.tapKind && _ui.value.tapKind == 0.toByte()) rejectReason(h) else null
        if (bad != null) {
            // Status 4 and the reject code go out on the wire so the peer can show why it was
            // refused.
            wireStatus = 4
            wireCode = rejectCode(h)
            _ui.update {
                it.copy(
                    stage = Stage.ERROR,
                    stageTitle = h.name,
                    stageBody = h.familyCount,
                    stageBranch = h.spouseName,
                    commitError = bad,
                )
            }
            return
        }
        val d = TapNegotiator.decide(ownHello(), h, pairing, _ui.value.selfSpouseName)
        applyDecision(d, h)
    }
}
