package io.github.ixveren.jiarenxia.ui.tap

import android.nfc.Tag
import android.nfc.tech.IsoDep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixveren.jiarenxia.domain.ceremony.WeddingWords
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.domain.merge.TapNegotiation
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TapViewModel : ViewModel() {
    companion object

    private val _ui = MutableStateFlow(TapUiState())

    private var myWords: String? = null

    /** 本次读卡会话内已确认的身份，每次 [startReader] 清空。 */
    private val approvedIds = HashSet<String>()

    @Volatile private var candidatesDecided: Boolean = false

    internal val readerBusy = AtomicBoolean(false)

    @Volatile private var pendingLabels: List<TapUiState.FamilyLabel>? = null

    @Volatile private var pendingCommitPlan: SpouseMerge.MergePlan? = null
    @Volatile private var pendingRemote: SpouseMerge.Snapshot? = null
    @Volatile private var stashStartAt: Long? = null

    @Volatile private var peerStartAt: Long? = null
    @Volatile private var peerStatusSeen: Byte = 0
    @Volatile private var peerDoneArrived: Boolean = false

    @Volatile internal var committed = false
    @Volatile private var negotiatedPairingId: String? = null

    // 回给对端的状态字节与原因码
    @Volatile internal var wireStatus: Byte = 0
    @Volatile internal var wireCode: Byte = 0

    @Volatile private var pendingPeerSelfId: String? = null

    @Volatile internal var stashPayload: ByteArray? = null

    /** 按协商结果推进 UI 阶段，并设置回给对端的状态。 */
    internal fun applyDecision(d: TapNegotiation, h: TapProtocol.Hello) {
        // Relatives、Update 先交换再确认
        card.exchangeBeforeConfirm = d is TapNegotiation.Update || d is TapNegotiation.Relatives
        // The peer's words are resolved for every decision, including the error outcomes, before
        // the branch on the decision.
        _ui.update {
            it.copy(
                theirWords = WeddingWords.resolve(it.isReader, myWords, h.weddingWords),
            )
        }
        when (d) {
            TapNegotiation.Relatives -> {
                negotiatedPairingId = null
                // The reader always stores 0. The other side stores the peer clock minus the local
                // clock, for example 1_000_500 − 1_000_000 = 500. It also stores 0 when the peer
                // sent no positive clock.
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.EXCHANGING, mode = TapUiState.SessionMode.RELATIVES,
                        title = h.name, familyCount = h.familyCount, lastPairName = h.spouseName,
                        transientHint = null, rehearsalCelebrate = false,
                        // 读卡方为 0；否则记录对端时钟与本机的时差
                        countdownStartAt = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    )
                }
                ensurePayload()
            }
            TapNegotiation.ModeMismatch -> {
                // 对端选了互加亲人（我选结为夫妻）。明告不静默入账
                wireStatus = 4; wireCode = 6
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.ERROR, title = h.name, familyCount = h.familyCount,
                        errorMsg = "对方选的是「互加亲人」。新版只保留结为夫妻，请两部手机都进入「碰一碰结为夫妻」。",
                    )
                }
            }
            TapNegotiation.Rehearsal -> {
                negotiatedPairingId = null
                _ui.update {
                    it.copy(stage = TapUiState.Stage.EXCHANGING, mode = TapUiState.SessionMode.REHEARSAL,
                        title = h.name, familyCount = h.familyCount, lastPairName = h.spouseName,
                        transientHint = null, rehearsalCelebrate = true,
                        countdownStartAt = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    )
                }
                ensurePayload()
            }
            is TapNegotiation.Memorial -> {
                // Memorial prepares no payload, unlike Relatives, Rehearsal, Update and a
                // FirstMerge without a spouse candidate.
                wireStatus = 2   // 纪念
                // The note appears only when exactly one side asked for an update. When both or
                // neither did, no note is shown.
                val note = when {
                    d.ownWantsUpdate && !d.peerWantsUpdate ->
                        "对方没有打开「更新家人资料」，这次只放纪念仪式；想交换更新请对方也打开"
                    d.peerWantsUpdate && !d.ownWantsUpdate ->
                        "对方想更新家人资料，你没有打开更新；这次只放纪念仪式"
                    else -> null
                }
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.EXCHANGING, mode = TapUiState.SessionMode.MEMORIAL,
                        title = h.name, familyCount = h.familyCount, lastPairName = h.spouseName,
                        transientHint = null, rehearsalCelebrate = false,
                        memorialEpitaph = memorialText(h), memorialAnniversary = memorialAnniv(h),
                        memorialHint = memorialHint(h, note),
                        countdownStartAt = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    )
                }
            }
            is TapNegotiation.Update -> {
                negotiatedPairingId = d.pairingId
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.EXCHANGING, mode = TapUiState.SessionMode.UPDATE,
                        title = h.name, familyCount = h.familyCount, lastPairName = h.spouseName,
                        transientHint = null, rehearsalCelebrate = false,
                        countdownStartAt = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    )
                }
                ensurePayload()
            }
            is TapNegotiation.FirstMerge -> {
                negotiatedPairingId = d.pairingId
                // The peer's selfId is kept for the confirmation step that follows CONFIRMING.
                pendingPeerSelfId = h.selfId
                // With a spouse candidate, no payload is prepared here. The session waits in
                // CONFIRMING and sends status 5 until the user decides.
                if (d.confirmSpouse != null) {
                    wireStatus = 5   // 待人工确认
                    _ui.update { it.copy(
                        stage = TapUiState.Stage.CONFIRMING, mode = TapUiState.SessionMode.FIRST_MERGE,
                        title = h.name, familyCount = h.familyCount, lastPairName = h.spouseName,
                        transientHint = null, rehearsalCelebrate = false,
                        pendingConfirm = TapUiState.Confirm.SPOUSE_CANDIDATE, confirmSpouseId = d.confirmSpouse,
                        countdownStartAt = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    ) }
                } else {
                    _ui.update {
                        it.copy(
                            stage = TapUiState.Stage.EXCHANGING, mode = TapUiState.SessionMode.FIRST_MERGE,
                            title = h.name, familyCount = h.familyCount, lastPairName = h.spouseName,
                            transientHint = null, rehearsalCelebrate = false,
                            countdownStartAt = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                        )
                    }
                    ensurePayload()
                }
            }
            is TapNegotiation.PairMismatch -> {
                negotiatedPairingId = d.resolvablePairingId
                pendingPeerSelfId = h.selfId
                wireStatus = 5           // 与 FirstMerge 待确认等价：待人工确认
                _ui.update { it.copy(
                    stage = TapUiState.Stage.CONFIRMING,
                    mode = TapUiState.SessionMode.FIRST_MERGE,
                    title = h.name, familyCount = h.familyCount, lastPairName = h.spouseName,
                    transientHint = null, rehearsalCelebrate = false,
                    pendingConfirm = TapUiState.Confirm.PAIR_MISMATCH,
                    spouseFaceDiff = d.kind == TapNegotiation.PairMismatch.Kind.DIFFERENT,
                ) }
            }
            TapNegotiation.PeerChanged -> {
                wireStatus = 4
                wireCode = 5            // 原因码：对端身份与配对记录不符
                _ui.update { it.copy(
                    stage = TapUiState.Stage.ERROR,
                    errorMsg = "对方手机的身份与配对记录不一致，请确认是配偶本人的手机",
                ) }
            }
        }
    }

    /** NFC 入口：IsoDep 先 setTimeout(3000) 再 connect；非 IsoDep 只给提示。 */
    fun onTagDiscovered(tag: Tag) {
        val iso = IsoDep.get(tag)
        if (iso == null) {
            onNonIsoDepTag()
            return
        }
        // The timeout is set before connect so it applies to every transceive. Close errors are
        // caught with runCatching, which keeps them from escaping the finally block in startReader
        // before readerBusy is reset.
        startReader({ iso.timeout = 3000; iso.connect() }, { iso.transceive(it) }, { runCatching { iso.close() } })
    }

    /** 非 IsoDep（多为门禁/公交卡）：保持 WAITING 只横幅提示，不弹错页。 */
    internal fun onNonIsoDepTag() {
        // The hint is shown only while WAITING. In any other stage the state is returned
        // unchanged, so an exchange already under way is not disturbed.
        _ui.update { if (it.stage != TapUiState.Stage.WAITING) it else it.copy(transientHint = "感应到的是门禁卡或公交卡，不是对方的碰一碰：对方手机可能把钱包里的卡设成了默认。请两部手机都点\u201c交换连接方式\u201d再试") }
    }

    /** 仅在 WAITING 且读卡器空闲时开始一次读卡会话；先重置上次会话的暂存状态。 */
    internal fun startReader(open: () -> Unit, link: TapProtocol.ApduTransport, close: () -> Unit): Job? {
        // Taps that arrive outside WAITING are ignored and return no job.
        if (_ui.value.stage != TapUiState.Stage.WAITING) return null
        // The compare-and-set lets only one session run when two tags arrive before the stage
        // leaves WAITING; the stage check alone cannot stop that.
        if (!readerBusy.compareAndSet(false, true)) return null
        // Per-session state is cleared before launching, so a new tap never sees a stash, commit
        // plan or peer status left over from the previous session.
        approvedIds.clear()
        candidatesDecided = false
        stashPayload = null
        stashStartAt = null
        pendingCommitPlan = null
        pendingRemote = null
        pendingLabels = emptyList()
        committed = false
        peerStartAt = null
        peerStatusSeen = 0
        peerDoneArrived = false
        // Runs on the IO dispatcher because connect and transceive are blocking calls.
        return viewModelScope.launch(Dispatchers.IO) {
            try {
                open()
                runReaderSession(link)
            } finally {
                close()
                readerBusy.set(false)
            }
        }
    }
}
