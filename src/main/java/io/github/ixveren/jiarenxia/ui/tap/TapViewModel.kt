/*
 * Runs an NFC tap between two phones that either marries the two owners' families or lets each add
 * the other's relatives. One phone acts as reader over IsoDep and drives the session in
 * runReaderSession. The other acts as a card through TapSession and TapCard, whose callbacks post
 * work onto viewModelScope. Both sides swap a Hello, pass it to TapNegotiator, and let
 * applyDecision set the stage and session mode; packed backups are then swapped and planned with
 * SpouseMerge or FamilyMerge, and committed once both sides agree. The sides coordinate through
 * the status byte and code kept in wireStatus and wireCode. All screen state is copied into the
 * single _ui flow, and checkNfc must be called before any stage other than the initial one
 * appears.
 */
package io.github.ixveren.jiarenxia.ui.tap

import android.nfc.Tag
import android.nfc.tech.IsoDep
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.core.kinship.KinshipKind
import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.PersonAlias
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.data.backup.BackupJson
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.RestorePlan
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.FamilyOverview
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.PersonPickItem
import io.github.ixveren.jiarenxia.domain.PersonPickList
import io.github.ixveren.jiarenxia.domain.ShareImport
import io.github.ixveren.jiarenxia.domain.ceremony.WeddingWords
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.domain.merge.SpousePairing
import io.github.ixveren.jiarenxia.domain.merge.SpousePairingStore
import io.github.ixveren.jiarenxia.domain.merge.TapMemorial
import io.github.ixveren.jiarenxia.domain.merge.TapNegotiation
import io.github.ixveren.jiarenxia.domain.merge.TapNegotiator
import io.github.ixveren.jiarenxia.domain.merge.TapReveal
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.nfc.TapProtocol.DATE_DATING
import io.github.ixveren.jiarenxia.nfc.TapProtocol.DATE_LICENSE
import io.github.ixveren.jiarenxia.nfc.TapProtocol.DATE_WEDDING
import io.github.ixveren.jiarenxia.nfc.TapProtocol.KIND_RELATIVES
import io.github.ixveren.jiarenxia.nfc.TapProtocol.KIND_SPOUSE
import io.github.ixveren.jiarenxia.nfc.TapProtocol.PAIRING_ID_BYTES
import io.github.ixveren.jiarenxia.nfc.TapProtocol.REJECT_GENDER
import io.github.ixveren.jiarenxia.nfc.TapProtocol.REJECT_MODE_MISMATCH
import io.github.ixveren.jiarenxia.nfc.TapProtocol.REJECT_NOT_SPOUSE
import io.github.ixveren.jiarenxia.nfc.TapProtocol.REJECT_PAIR_MISMATCH
import io.github.ixveren.jiarenxia.nfc.TapProtocol.REJECT_PEER_SPOUSE
import io.github.ixveren.jiarenxia.nfc.TapProtocol.REJECT_SELF_SPOUSE
import io.github.ixveren.jiarenxia.nfc.TapProtocol.STATUS_CANCEL
import io.github.ixveren.jiarenxia.nfc.TapProtocol.STATUS_CONFIRM
import io.github.ixveren.jiarenxia.nfc.TapProtocol.STATUS_NEED_CONFIRM
import io.github.ixveren.jiarenxia.nfc.TapProtocol.STATUS_READY
import io.github.ixveren.jiarenxia.nfc.TapProtocol.STATUS_REJECT
import io.github.ixveren.jiarenxia.nfc.TapProtocol.STATUS_WAIT
import io.github.ixveren.jiarenxia.nfc.TapSession
import io.github.ixveren.jiarenxia.ui.graph.GraphBranch
import io.github.ixveren.jiarenxia.ui.graph.GraphBranches
import io.github.ixveren.jiarenxia.ui.share.ShareScope
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Confirm
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.SessionMode
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Stage
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 碰一碰结为夫妻的 ViewModel。
 */
@HiltViewModel
class TapViewModel @Inject constructor(
    private val backup: BackupManager,
    private val observeOverview: ObserveFamilyOverview,
    private val session: TapSession,
    private val engine: KinshipEngine,
    private val lunar: LunarCalendar,
    private val settings: SettingsRepository,
    private val pairingStore: SpousePairingStore,
    private val payloadFactory: TapPayloadFactory,
    private val db: AppDatabase,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Lead time added to the shared clock before the show starts, so both phones begin together;
     * with sharedNow() at 10_000 the start time becomes 11_500.
     */
    companion object {
        const val SHOW_DELAY_MS = 1500L
    }

    /** 界面回报的 NFC 可用性。 */
    private var nfcChecked = false
    /**
     * Set only by checkNfc; until then refreshStage returns early and leaves the stage unchanged.
     */
    private var nfcEnabled = false
    private var nfcSupported = false
    /**
     * Defaults to true, so the card role is not blocked as NO_NFC before the UI has reported HCE
     * support.
     */
    private var nfcHce = true       // 本机是否支持 HCE 卡模拟

    /** 本轮双方协商出的配对 pairingId。 */
    /**
     * Per-negotiation pairingId. 独立存储而非读 [pairing] 的 pairingId,
     * commitPlan 优先使用它, 避免 store cache 变化带来的不一致.
     */
    @Volatile private var negotiatedPairingId: String? = null

    /** Latest established pairing (quick-display cache from [SpousePairingStore]). */
    internal var pairing: SpousePairing? = null

    /**
     * Built while nfcChecked and nfcEnabled are still false, so the first state always has
     * nfcGranted and nfcOn false.
     */
    internal val _ui = MutableStateFlow(TapUiState(nfcGranted = nfcChecked, nfcOn = nfcEnabled))
    val ui: StateFlow<TapUiState> = _ui

    // 入口参数 "kind" 会被读取，但入口类型始终为 0
    private val entryKind: Byte = savedStateHandle.get<Int>("kind").let { 0 }

    /** Hello 中附带的更新日期与留言。 */
    private var myDates: List<TapProtocol.DateWire> = emptyList()
    /**
     * Replaced in init by the saved wedding words; until then the Hello carries the joined default
     * words.
     */
    private var myWords: String = WeddingWords.join(WeddingWords.DEFAULT)
    /** 本机身份 id（写入 Hello）。 */
    private var myId: String? = null
    /**
     * Local id of the person joined to self by the first SPOUSE relationship found in init. It
     * picks which shared dates go into the Hello, and commitPlan falls back to it when the plan's
     * mapping has no entry for the peer's self.
     */
    private var mySpouseId: String? = null
    /** 最新一次观察到的 overview；为空时从 [observeOverview] 取第一份。 */
    internal var latestOverview: FamilyOverview? = null
    /**
     * Lets only one reader session run at a time: startReader claims it with compareAndSet and
     * releases it in that session's finally block.
     */
    internal val readerBusy = AtomicBoolean(false)
    /**
     * Claimed once when packing starts and released only when packing fails, so at most one pack
     * runs; after a success, ownPayload is set and ensurePayload takes its early path.
     */
    private val payloadBusy = AtomicBoolean(false)

    /**
     * Random bytes of PAIRING_ID_BYTES length, drawn once per ViewModel and sent unchanged in
     * every Hello of its lifetime.
     */
    private val sessionNonce = ByteArray(PAIRING_ID_BYTES).also { SecureRandom().nextBytes(it) }

    /** 防二次 commit。 */
    @Volatile internal var committed = false
    /**
     * Makes sure the FAMILY_CANDIDATES confirm screen is shown at most once per session. Without
     * it, replanning a stash that still has undecided candidates would ask again and never finish;
     * it is reset on a new Hello, in startReader and in retry.
     */
    @Volatile private var candidatesDecided = false
    /** 确认路径暂存的 payload sha。 */
    @Volatile private var pendingPayloadSha: String? = null
    /** 待提交的合并计划。 */
    @Volatile private var pendingCommitPlan: SpouseMerge.MergePlan? = null
    // UPDATE_PREVIEW 待用的对方快照；取消即清
    @Volatile private var pendingRemote: SpouseMerge.Snapshot? = null
    /** 对端快照里本人的 id，随合并计划提交。 */
    @Volatile private var pendingPeerSelf: String = ""
    /** 对端本人的 id。 */
    @Volatile private var pendingPeerSelfId: String = ""
    /**
     * Family title and name pairs worked out in completeExchange and shown by applyPendingLabels
     * only after a commit succeeds, or at once in a rehearsal.
     */
    @Volatile private var pendingLabels: List<TapUiState.FamilyLabel> = emptyList()
    /** 本次读卡会话内已确认的身份，每次 [startReader] 清空。 */
    private val approvedIds = HashSet<String>()

    /** 本端打包好的资料。 */
    @Volatile var ownPayload: ByteArray? = null
        /**
         * Written only by ensurePayload and never cleared in this class, so once packed the same
         * bytes are sent in later sessions too.
         */
        private set
    /** 暂存的资料包。 */
    @Volatile internal var stashPayload: ByteArray? = null
    /**
     * Start time to use when a stashed payload is resumed after confirmation; completeExchange
     * receives it unchanged.
     */
    @Volatile private var stashStartAt: Long? = null
    /**
     * Show start time sent by the reader in DONE. The card side starts its show at this moment so
     * both phones stay in step.
     */
    @Volatile private var peerStartAt: Long? = null
    /** 对端的 done 是否已到。 */
    @Volatile private var peerDoneArrived = false
    /** 已见到的对端状态。 */
    @Volatile private var peerStatusSeen: Byte = STATUS_WAIT
    // 回给对端的状态字节与原因码
    @Volatile internal var wireCode: Byte = 0
    /**
     * Read live by the card through ownStatus and codeProvider, and sent by the reader on each
     * status poll. Every stage change that the peer must learn about therefore writes these fields
     * first.
     */
    @Volatile internal var wireStatus: Byte = STATUS_WAIT

    // ── 关系数据流 ──────────────────────────────────────

    private var relLocalSide: FamilyMerge.Side? = null
    /** 对方是新人时设置的锚点。 */
    internal var relRemoteAnchor: FamilyMerge.RemoteAnchor? = null
    /** 对方发来的备份计划；null = 没有活跃会话。 */
    private var relRemotePlan: RestorePlan? = null
    /** 对方本人的远端 id。 */
    private var relRemoteSelfId: String = ""
    /** 确认后的加亲范围（含自己）；null 表示尚未确认。 */
    @Volatile internal var relScope: Set<String>? = null
    /** remoteId → 本机 localId：由别名表与对方记录的来源推出的已识别映射。 */
    internal var relKnownMap: Map<String, String> = emptyMap()
    /** 对方“我” → 本机人的锚点。 */
    internal var relPeerAnchor: Map<String, String> = emptyMap()
    /**
     * Linked collections keep insertion order when iterated.
     */
    // 关系合并：手动指定「对方的人 → 本地的人」
    internal val relManual = LinkedHashMap<String, String>()
    // 关系合并：已勾选要带入的对方候选
    internal val relApproved = LinkedHashSet<String>()
    // 关系合并：冲突项中选了「用对方的」
    internal val relTakeRemote = LinkedHashSet<FamilyMerge.ConflictKey>()

    /**
     * chooseKind runs before self data has loaded. Because nfcChecked is still false, its
     * refreshStage call changes nothing yet.
     */
    init {
        chooseKind(entryKind)
        // Keeps the latest overview for the scope page; the first() call below runs its own collection.
        viewModelScope.launch { observeOverview().collect { latestOverview = it } }
        // A separate one-shot read sets up the identity and data that the Hello needs; roleReady
        // turns true only at the end of this block.
        viewModelScope.launch {
            val overview = observeOverview().first()
            val self = overview?.self?.person
            // Without a self person the stage becomes ERROR and nothing below runs, so myId stays
            // null and roleReady stays false.
            if (self == null) {
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.ERROR,
                        error = "请先创建“我”",
                    )
                }
                return@launch
            }
            // myId is set here and nowhere else, so every action that needs self returns early
            // until this point.
            myId = self.id
            pairing = pairingStore.current()
            // Takes the first SPOUSE relationship with self at either end; the spouse is whichever
            // end is not self.
            val snap = backup.localMergeSnapshot()
            val rel = snap.relationships.firstOrNull {
                it.type == RelationshipType.SPOUSE && (it.sourcePersonId == self.id || it.targetPersonId == self.id)
            }
            val spouse = rel?.let {
                val otherId = if (it.sourcePersonId == self.id) it.targetPersonId else it.sourcePersonId
                snap.persons.firstOrNull { p -> p.id == otherId }
            }
            mySpouseId = spouse?.id
            // Keeps only couple-shared dates owned by self or the spouse and turns them into wire
            // form. A LICENSE_ANNIVERSARY becomes DATE_LICENSE, a DATING_ANNIVERSARY becomes
            // DATE_DATING, and any other shared type becomes DATE_WEDDING; a missing year is sent
            // as 0.
            myDates = snap.dates
                .filter { d -> d.type.isCoupleShared && (d.personId == self.id || d.personId == mySpouseId) }
                .map { d ->
                    TapProtocol.DateWire(
                        kind = when (d.type) {
                            ImportantDateType.LICENSE_ANNIVERSARY -> DATE_LICENSE
                            ImportantDateType.DATING_ANNIVERSARY -> DATE_DATING
                            else -> DATE_WEDDING
                        },
                        year = d.year ?: 0,
                        month = d.month,
                        day = d.day,
                        lunar = d.calendarType == CalendarType.LUNAR,
                        leapMonth = d.isLeapMonth,
                    )
                }
            myWords = settings.weddingWords.first()
            // The role saved with the pairing wins, then the store's preferred role. When both are
            // null, the reader role is shown but roleChosen stays false, so the CHOOSE_ROLE stage
            // still appears.
            val remembered = pairing?.lastRoleReader ?: pairingStore.preferredRole()
            // A role the user already picked while loading is kept, and only a remembered role can
            // mark the role as chosen.
            _ui.update {
                it.copy(
                    isMale = self.gender == Gender.MALE,
                    isReader = if (it.roleChosen) it.isReader else remembered ?: true,
                    roleChosen = it.roleChosen || remembered != null,
                    roleReady = true,
                    paired = pairing != null,
                    selfName = self.name,
                    selfFamilyCount = overview.byId.size,
                    selfSpouseName = spouse?.name,
                )
            }
            // 本机资料就绪后再刷新阶段，避免按默认状态误判
            refreshStage()
        }
    }

    // NFC 卡片通道：各回调转到 viewModelScope 中处理
    private val card by lazy {
        // isActive always returns true, so the card never refuses a session on its own.
        TapProtocol.TapCard(
            isActive = { true },
            clock = { System.currentTimeMillis() },
            ownHello = { ownHello() },
            ownPayload = { ownPayload ?: ByteArray(0) },
            ownStatus = { wireStatus },
            onPeerHello = { h ->
                viewModelScope.launch { onPeerHello(h) }
            },
            onPeerPayload = { bytes ->
                viewModelScope.launch { onCardPeerPayload(bytes) }
            },
            onPeerCancel = {
                viewModelScope.launch { backToWaiting(peerEndNotice(STATUS_CANCEL, 0)) }
            },
            onPeerReject = { code ->
                viewModelScope.launch { onRejectReceived(code) }
            },
            onPeerStatus = { status, _ ->
                peerStatusSeen = status
                viewModelScope.launch { maybeCardCommit() }
            },
            onPeerDone = { startAt ->
                peerStartAt = startAt
                peerDoneArrived = true
                viewModelScope.launch { onDoneReceived(startAt) }
            },
            onNewSession = {
                viewModelScope.launch { onSessionReset() }
            },
        ).also { it.codeProvider = { wireCode } }
    }

    /** 与对端校准后的当前时间。 */
    internal fun sharedNow(): Long = System.currentTimeMillis() + _ui.value.clockOffsetMs

    /** 界面回报 NFC 状态后刷新阶段。 */
    fun checkNfc(supported: Boolean, enabled: Boolean, hce: Boolean = true) {
        // The first call here opens up every stage beyond the initial one, because refreshStage
        // does nothing until nfcChecked is set.
        nfcChecked = true
        nfcSupported = supported
        nfcEnabled = enabled
        nfcHce = hce
        refreshStage()
    }

    /** 按当前事实刷新 NO_NFC/NFC_OFF/等待类阶段（流程进行中的阶段不动）。 */
    internal fun refreshStage() {
        // Stages in the when below are tested in order, so a session in progress is never replaced
        // by an NFC or waiting stage.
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
                // The card role needs HCE. A device without HCE support that is set as card after
                // loading shows NO_NFC, while the reader role on the same device goes on.
                !nfcSupported || (s.roleReady && !s.isReader && !nfcHce) -> s.copy(stage = Stage.NO_NFC)
                !nfcEnabled -> s.copy(stage = Stage.NFC_OFF)
                else -> s.copy(
                    stage = when {
                        // Waiting stages take priority in this order: still loading, role not
                        // chosen, then a relatives tap with no confirmed scope. Only after all
                        // three does WAITING appear.
                        !s.roleReady -> Stage.CHECKING
                        !s.roleChosen -> Stage.CHOOSE_ROLE
                        s.tapKind == KIND_RELATIVES && relScope == null -> Stage.REL_SCOPE
                        else -> Stage.WAITING
                    },
                )
            }
        }
    }

    /** 记录所选角色后刷新阶段。 */
    fun chooseRole(reader: Boolean) {
        // Clears any earlier notice so the text from a previous session does not carry over after
        // a new role is picked.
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

    /**
     * Outside EXCHANGING, the cached path changes nothing, because payloadReady only acts in that
     * stage.
     */
    private fun ensurePayload() {
        if (ownPayload != null) { payloadReady(); return }
        // A call made while packing is running returns here; the running pack calls payloadReady
        // when it finishes.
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
                // The claim is released so a later ensurePayload can try packing again after this
                // failure.
                payloadBusy.set(false)
                _ui.update { it.copy(stage = Stage.ERROR, error = "资料导出失败") }
            }
        }
    }

    /** 本端资料就绪 → 交换中时更新线上状态。 */
    private fun payloadReady() {
        // Callers must set the stage to EXCHANGING before calling ensurePayload, or the status
        // byte is not raised here.
        val s = _ui.value
        if (s.stage != Stage.EXCHANGING) return
        // UPDATE and RELATIVES report READY because their payloads are swapped before anyone
        // confirms; the other payload modes report CONFIRM at once. exchangeOk then accepts READY
        // only in the first two modes.
        wireStatus = when (s.sessionMode) {
            SessionMode.UPDATE, SessionMode.RELATIVES -> STATUS_READY
            else -> STATUS_CONFIRM
        }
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
        selfId = myId ?: "",
        pairingId = pairing?.pairingId?.let { TapProtocol.fromHex(it) },
        sessionNonce = sessionNonce,
        wantUpdate = _ui.value.wantUpdate,
        dates = myDates,
        weddingWords = myWords,
        kind = _ui.value.tapKind,
    )


    // ---------- 对接 ----------

    /** 激活卡端会话。 */
    fun activateCard() {
        // Reading card here creates the lazy TapCard on first use, so its callbacks exist only
        // after the card is activated.
        session.activate(card)
    }

    /** 停止卡端会话。 */
    fun deactivateCard() {
        // Stops the card session. onCleared makes the same call when the ViewModel goes away.
        session.deactivate()
    }

    /** 收到对端 Hello：重置本轮状态，校验不过则报错，否则交给协商。 */
    internal suspend fun onPeerHello(h: TapProtocol.Hello) {
        // A Hello that arrives in any other stage, such as CONFIRMING or SHOW, is dropped so a
        // session in progress is not reset.
        val s = _ui.value
        if (s.stage != Stage.WAITING && s.stage != Stage.EXCHANGING) return
        // Every per-session field is reset before the decision, so nothing from an earlier Hello
        // can reach the new plan or commit.
        peerStatusSeen = STATUS_WAIT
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
        // Gender and spouse checks apply only when both sides chose KIND_SPOUSE. Different kinds
        // reach the negotiator, which returns ModeMismatch for them.
        val bad = if (h.kind == _ui.value.tapKind && _ui.value.tapKind == KIND_SPOUSE) rejectReason(h) else null
        if (bad != null) {
            // The status byte and reason code are set before the UI changes, so the next status
            // poll or card reply already carries the reject.
            wireStatus = STATUS_REJECT
            wireCode = rejectCode(h)
            _ui.update {
                it.copy(
                    stage = Stage.ERROR,
                    peerName = h.name,
                    familyCount = h.familyCount,
                    peerSpouseName = h.spouseName,
                    error = bad,
                )
            }
            return
        }
        // The negotiator compares this Hello with the peer's, the stored pairing and the local
        // spouse name, and returns one TapNegotiation case for applyDecision.
        val d = TapNegotiator.decide(ownHello(), h, pairing, _ui.value.selfSpouseName)
        applyDecision(d, h)
    }

    /** 按协商结果推进 UI 阶段，并设置回给对端的状态。 */
    internal fun applyDecision(d: TapNegotiation, h: TapProtocol.Hello) {
        // Relatives、Update 先交换再确认
        card.exchangeBeforeConfirm = d is TapNegotiation.Update || d is TapNegotiation.Relatives
        // Both phones work out the shown words from the same two inputs and the reader flag, which
        // is why isReader is passed in.
        _ui.update {
            it.copy(
                theirWords = WeddingWords.resolve(it.isReader, myWords, h.weddingWords),
            )
        }
        when (d) {
            TapNegotiation.Relatives -> {
                negotiatedPairingId = null
                // The reader keeps offset 0 and is the reference clock. The card stores the peer
                // clock minus its own, so sharedNow matches the reader; with a peer clock of
                // 1_000_500 and a local clock of 1_000_000 the offset is 500. A zero peer clock
                // leaves the offset at 0.
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.EXCHANGING, sessionMode = TapUiState.SessionMode.RELATIVES,
                        peerName = h.name, familyCount = h.familyCount, peerSpouseName = h.spouseName,
                        transientHint = null, sessionRehearsal = false,
                        // 读卡方为 0；否则记录对端时钟与本机的时差
                        clockOffsetMs = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    )
                }
                // Called after the stage is set to EXCHANGING so that payloadReady can raise the
                // status byte.
                ensurePayload()
            }
            TapNegotiation.ModeMismatch -> {
                // 两边选的不同，按本机的选择说明。明告不静默入账
                wireStatus = STATUS_REJECT; wireCode = REJECT_MODE_MISMATCH
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.ERROR, peerName = h.name, familyCount = h.familyCount,
                        error = mismatchText(),
                    )
                }
            }
            // The rehearsal still swaps payloads, but completeExchange never keeps a commit plan
            // for it.
            TapNegotiation.Rehearsal -> {
                negotiatedPairingId = null
                _ui.update {
                    it.copy(stage = TapUiState.Stage.EXCHANGING, sessionMode = TapUiState.SessionMode.REHEARSAL,
                        peerName = h.name, familyCount = h.familyCount, peerSpouseName = h.spouseName,
                        transientHint = null, sessionRehearsal = true,
                        clockOffsetMs = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    )
                }
                ensurePayload()
            }
            is TapNegotiation.Memorial -> {
                // A memorial session swaps no payload, because needsPayload excludes it, so it
                // confirms at once and waits for DONE to start the show.
                wireStatus = STATUS_CONFIRM   // 纪念
                // Explains a one-sided update wish: which side wanted the update decides the note,
                // and when both sides agree there is no note.
                val note = when {
                    d.ownWantsUpdate && !d.peerWantsUpdate ->
                        "对方没有打开「更新家人资料」，这次只放纪念仪式；想交换更新请对方也打开"
                    d.peerWantsUpdate && !d.ownWantsUpdate ->
                        "对方想更新家人资料，你没有打开更新；这次只放纪念仪式"
                    else -> null
                }
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.EXCHANGING, sessionMode = TapUiState.SessionMode.MEMORIAL,
                        peerName = h.name, familyCount = h.familyCount, peerSpouseName = h.spouseName,
                        transientHint = null, sessionRehearsal = false,
                        memorialLine = memorialText(h), memorialAnniversary = memorialAnniv(h),
                        memorialHint = memorialHint(h, note),
                        clockOffsetMs = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    )
                }
            }
            is TapNegotiation.Update -> {
                // The pairing id agreed here is kept apart from the cached pairing so that
                // commitPlan records the same id.
                negotiatedPairingId = d.pairingId
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.EXCHANGING, sessionMode = TapUiState.SessionMode.UPDATE,
                        peerName = h.name, familyCount = h.familyCount, peerSpouseName = h.spouseName,
                        transientHint = null, sessionRehearsal = false,
                        clockOffsetMs = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    )
                }
                ensurePayload()
            }
            is TapNegotiation.FirstMerge -> {
                // The peer's self id is kept so confirmPending can approve it when the user
                // accepts.
                negotiatedPairingId = d.pairingId
                pendingPeerSelfId = h.selfId
                if (d.confirmSpouse != null) {
                    // When the peer is only a possible spouse, nothing is packed yet. The user
                    // must confirm first, and proceedAfterConfirm then packs and goes on.
                    wireStatus = STATUS_NEED_CONFIRM   // 待人工确认
                    _ui.update { it.copy(
                        stage = TapUiState.Stage.CONFIRMING, sessionMode = TapUiState.SessionMode.FIRST_MERGE,
                        peerName = h.name, familyCount = h.familyCount, peerSpouseName = h.spouseName,
                        transientHint = null, sessionRehearsal = false,
                        confirm = TapUiState.Confirm.SPOUSE_CANDIDATE, confirmSpouseName = d.confirmSpouse,
                        clockOffsetMs = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                    ) }
                } else {
                    _ui.update {
                        it.copy(
                            stage = TapUiState.Stage.EXCHANGING, sessionMode = TapUiState.SessionMode.FIRST_MERGE,
                            peerName = h.name, familyCount = h.familyCount, peerSpouseName = h.spouseName,
                            transientHint = null, sessionRehearsal = false,
                            clockOffsetMs = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                        )
                    }
                    ensurePayload()
                }
            }
            is TapNegotiation.PairMismatch -> {
                // The id that can settle the mismatch becomes the one to record if the user
                // confirms. pairingsDiffer tells the screen whether both sides hold different
                // pairings.
                negotiatedPairingId = d.resolvablePairingId
                pendingPeerSelfId = h.selfId
                wireStatus = STATUS_NEED_CONFIRM           // 与 FirstMerge 待确认等价：待人工确认
                _ui.update { it.copy(
                    stage = TapUiState.Stage.CONFIRMING,
                    sessionMode = TapUiState.SessionMode.FIRST_MERGE,
                    peerName = h.name, familyCount = h.familyCount, peerSpouseName = h.spouseName,
                    transientHint = null, sessionRehearsal = false,
                    confirm = TapUiState.Confirm.PAIR_MISMATCH,
                    pairingsDiffer = d.kind == TapNegotiation.PairMismatch.Kind.DIFFERENT,
                    clockOffsetMs = if (_ui.value.isReader) 0L else if (h.clockMillis > 0L) h.clockMillis - System.currentTimeMillis() else 0L,
                ) }
            }
            // Rejected with no confirm step. The phone answering as the known spouse does not
            // match the saved pairing record.
            TapNegotiation.PeerChanged -> {
                wireStatus = STATUS_REJECT
                wireCode = REJECT_PAIR_MISMATCH            // 原因码：对端身份与配对记录不符
                _ui.update { it.copy(
                    stage = TapUiState.Stage.ERROR,
                    error = "对方手机的身份与配对记录不一致，请确认是配偶本人的手机",
                ) }
            }
        }
    }

    /** NFC 入口：IsoDep 先 setTimeout(3000) 再 connect；非 IsoDep 只给提示。 */
    fun onTagDiscovered(tag: Tag) {
        // Tags without IsoDep only get a hint and never start a reader session.
        val iso = IsoDep.get(tag)
        if (iso == null) {
            onNonIsoDepTag()
            return
        }
        // The 3000 ms timeout is set before connect so it applies to every transceive. close is
        // wrapped so an error while closing does not replace the session's own outcome.
        startReader({ iso.timeout = 3000; iso.connect() }, { iso.transceive(it) }, { runCatching { iso.close() } })
    }

    /** 非 IsoDep（多为门禁/公交卡）：保持 WAITING 只横幅提示，不弹错页。 */
    internal fun onNonIsoDepTag() {
        // The hint is shown only while waiting, so a tag read during an exchange does not change
        // what is on screen.
        _ui.update { if (it.stage != TapUiState.Stage.WAITING) it else it.copy(transientHint = "感应到的是门禁卡或公交卡，不是对方的碰一碰：对方手机可能把钱包里的卡设成了默认。请两部手机都点\u201c交换连接方式\u201d再试") }
    }

    /** 仅在 WAITING 且读卡器空闲时开始一次读卡会话；先重置上次会话的暂存状态。 */
    internal fun startReader(open: () -> Unit, link: TapProtocol.ApduTransport, close: () -> Unit): Job? {
        // Returns null when a session is already running or the stage is not WAITING. A second tag
        // read during a tap therefore starts nothing.
        if (_ui.value.stage != TapUiState.Stage.WAITING) return null
        if (!readerBusy.compareAndSet(false, true)) return null
        // The reset happens before the launch, so state from the last session cannot leak into
        // this one, whether the hello arrives later or not.
        approvedIds.clear()
        candidatesDecided = false
        stashPayload = null
        stashStartAt = null
        pendingCommitPlan = null
        pendingRemote = null
        pendingLabels = emptyList()
        committed = false
        peerStartAt = null
        peerStatusSeen = STATUS_WAIT
        peerDoneArrived = false
        // Runs on IO because open and transceive block. The finally block closes the link and
        // frees readerBusy even when the session throws.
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

    /**
     * Only READY and CONFIRM count as ready to swap; WAIT, NEED_CONFIRM, CANCEL and REJECT do not.
     */
    private fun isOkCode(s: Byte) =
        s == STATUS_READY || s == STATUS_CONFIRM

    /**
     * In update mode, any pair of ready codes is enough; otherwise both must be CONFIRM. For
     * example, own READY with peer CONFIRM gives true in UPDATE and false in FIRST_MERGE.
     */
    private fun exchangeOk(own: Byte, peer: Byte, updateMode: Boolean): Boolean {
        if (!isOkCode(own) || !isOkCode(peer)) return false
        return updateMode || (own == STATUS_CONFIRM && peer == STATUS_CONFIRM)
    }

    /**
     * Any status other than REJECT, including CANCEL, is shown as the peer cancelling.
     */
    private fun peerEndNotice(peer: Byte, code: Byte): String = when {
        peer == STATUS_REJECT -> peerRejectNotice(code)
        else -> "对方取消了"
    }

    /**
     * The status byte is reset in all cases, but the stage moves back only from the four session
     * stages. ERROR, SHOW and the REL stages stay as they are.
     */
    private fun backToWaiting(notice: String?) {
        wireStatus = STATUS_WAIT
        _ui.update {
            if (it.stage == TapUiState.Stage.WAITING || it.stage == TapUiState.Stage.EXCHANGING ||
                it.stage == TapUiState.Stage.CONFIRMING || it.stage == TapUiState.Stage.UPDATE_PREVIEW
            ) {
                it.copy(stage = TapUiState.Stage.WAITING, notice = notice, confirmed = false)
            } else {
                it
            }
        }
    }

    /**
     * The status goes back to WAIT, so the card side reports plain waiting after a local error.
     */
    private fun toError(msg: String) {
        wireStatus = STATUS_WAIT
        _ui.update {
            it.copy(
                stage = TapUiState.Stage.ERROR,
                error = msg
            )
        }
    }

    /**
     * When the peer sends the same pairing id as the stored pairing, only gender is checked.
     * Spouse names are not compared, so a changed name does not block a known couple.
     */
    private fun rejectReason(h: TapProtocol.Hello): String? {
        val myPairing = pairing
        // 已配对的同一对只校验性别
        if (myPairing != null && h.pairingId?.let { TapProtocol.toHex(it) } == myPairing.pairingId)
            // Gender 0 means male on the wire; a null result means the two genders differ.
            return if ((h.gender.toInt() == 0) != _ui.value.isMale) null else "碰一碰结为夫妻需要一男一女"
        val peerIsMale = h.gender.toInt() == 0
        val selfIsMale = _ui.value.isMale
        // Checks run in order: same gender, a local spouse with another name, then a peer spouse
        // with another name. The first failing check gives the message.
        if (peerIsMale == selfIsMale) return "碰一碰结为夫妻需要一男一女"
        if (_ui.value.selfSpouseName != null && _ui.value.selfSpouseName != h.name)
            return "你已录入配偶${_ui.value.selfSpouseName}，只能与${_ui.value.selfSpouseName}碰一碰"
        if (h.spouseName != null && h.spouseName != _ui.value.selfName)
            return "对方已录入配偶${h.spouseName}"
        return null
    }

    /**
     * Follows the same order as rejectReason without the pairing shortcut. Since it only runs
     * after rejectReason failed, the code matches the message; REJECT_NOT_SPOUSE is the fallback.
     */
    private fun rejectCode(h: TapProtocol.Hello): Byte {
        val peerIsMale = h.gender.toInt() == 0
        val selfIsMale = _ui.value.isMale
        if (peerIsMale == selfIsMale) return REJECT_GENDER
        if (_ui.value.selfSpouseName != null && _ui.value.selfSpouseName != h.name) return REJECT_SELF_SPOUSE
        if (h.spouseName != null && h.spouseName != _ui.value.selfName) return REJECT_PEER_SPOUSE
        return REJECT_NOT_SPOUSE
    }

    /**
     * Maps the reason code sent by the peer to local text; an unknown code gets a generic refusal.
     */
    private fun peerRejectNotice(code: Byte): String = when (code) {
        REJECT_GENDER -> "对方拒绝了：碰一碰结为夫妻需要一男一女"
        REJECT_SELF_SPOUSE -> "对方拒绝了：对方家人里已录入别的配偶"
        REJECT_PEER_SPOUSE -> "对方拒绝了：对方说你已录入别的配偶"
        REJECT_NOT_SPOUSE -> "对方说：你不是对方已录入的配偶"
        REJECT_PAIR_MISMATCH -> "配对信息不一致，请确认是配偶本人的手机"
        REJECT_MODE_MISMATCH -> "对方拒绝了：${mismatchText()}"
        else -> "对方拒绝了这次碰一碰"
    }

    /** 对方选的碰一碰和本机不同：对方的就是本机没选的那种。 */
    private fun mismatchText(): String {
        // Only two kinds are told apart: if this phone chose relatives the peer is assumed to have
        // chosen spouse, and the other way round.
        val (mine, theirs) = if (_ui.value.tapKind == KIND_RELATIVES) "互加亲人" to "结为夫妻" else "结为夫妻" to "互加亲人"
        return "对方选的是「$theirs」，你选的是「$mine」。请两部手机选同一种再碰。"
    }

    /**
     * Clears any old notice, and for relatives starts loading the scope list in the background
     * before the stage is refreshed.
     */
    fun chooseKind(kind: Byte) {
        _ui.update { it.copy(notice = null, tapKind = kind) }
        if (kind == KIND_RELATIVES) {
            prepareScope()
        }
        refreshStage()
    }

    /**
     * The guard on scopeItems means the list and preselection are built only once. Going back to
     * the role stage and in again keeps the user's picks.
     */
    private fun prepareScope() {
        viewModelScope.launch {
            // Uses the cached overview when one has arrived, else waits for the first; with no
            // overview it leaves the UI as it is.
            val ov = latestOverview ?: (observeOverview().first() ?: return@launch)
            _ui.update {
                if (it.scopeItems.isNotEmpty()) return@update it
                val branches = GraphBranches.available(ov)
                val preset = GraphBranch.ALL
                // 首次进入时按全部分支预选
                val preselect = ShareScope.preset(ov, preset)
                // The preselection comes from the ALL branch preset; self is added to it later,
                // when the scope is confirmed.
                it.copy(scopeItems = PersonPickList.build(ov), scopeSelected = preselect,
                    scopeAvailBranches = branches, presetBranch = preset)
            }
        }
    }

    /**
     * Self cannot be removed: the call returns before touching the selection, and confirmScope
     * adds self back anyway.
     */
    fun toggleScopePerson(id: String) {
        val mid = myId ?: return
        if (id == mid) return
        _ui.update {
            // Toggles made outside REL_SCOPE are ignored. Any earlier warning is cleared because
            // the selection has changed.
            if (it.stage != TapUiState.Stage.REL_SCOPE) return@update it
            val next = if (id in it.scopeSelected) it.scopeSelected - id else it.scopeSelected + id
            it.copy(scopeSelected = next, scopeWarn = null)
        }
    }

    /**
     * Replaces the whole selection with the branch preset plus self, so earlier single toggles are
     * lost.
     */
    fun applyScopeBranch(branch: GraphBranch) {
        val mid = myId ?: return
        viewModelScope.launch {
            val ov = latestOverview ?: (observeOverview().first() ?: return@launch)
            _ui.update {
                if (it.stage != TapUiState.Stage.REL_SCOPE) return@update it
                it.copy(scopeSelected = ShareScope.preset(ov, branch) + mid,
                    presetBranch = branch, scopeWarn = null)
            }
        }
    }

    /**
     * The state is read before the launch, so the selection checked is the one on screen at the
     * moment of the tap.
     */
    fun confirmScope() {
        val st = _ui.value
        if (st.stage != TapUiState.Stage.REL_SCOPE) return
        val mid = myId ?: return
        viewModelScope.launch {
            val sel = st.scopeSelected + mid
            // 选中的人和“我”连不上时先提醒；仍然发送走 scopeWarnProceed。
            val ov = latestOverview ?: observeOverview().first()
            // Finds the selected people who cannot reach self through any relationship. If there
            // are any, the warning is shown and no scope is set.
            val disc = ShareScope.disconnected(sel, ov.relationships.map { it.sourcePersonId to it.targetPersonId }, mid)
            if (disc.isNotEmpty()) {
                _ui.update { it.copy(scopeWarn = disc) }
                return@launch
            }
            // Setting relScope lets refreshStage move from REL_SCOPE to WAITING. ensurePayload
            // later packs only these ids.
            relScope = sel
            refreshStage()
        }
    }

    /**
     * Accepts the disconnected selection shown in the warning and sets it as the scope with self
     * added.
     */
    fun scopeWarnProceed() {
        val st = _ui.value
        val mid = myId ?: return
        relScope = st.scopeSelected + mid
        _ui.update { it.copy(scopeWarn = null) }
        refreshStage()
    }

    fun scopeWarnDismiss() {
        _ui.update { it.copy(scopeWarn = null) }
    }

    /**
     * Clearing relScope means choosing relatives again goes back through the scope page before
     * waiting.
     */
    fun backToRole() {
        relScope = null
        _ui.update { it.copy(roleChosen = false, notice = null, scopeWarn = null) }
        refreshStage()
    }

    /** 解析对方备份，建立两侧对照，并切到挑选或认人阶段。 */
    private suspend fun enterRelatives(deflated: ByteArray) {
        // Runs after the payload swap. It builds both pick lists and goes to REL_PICK when the
        // peer's self can be matched, otherwise to REL_IDENTIFY.
        val mid = myId ?: return
        try {
            val zip = backup.inflatePayload(deflated)
            val plan = BackupJson.parsePlan(zip)
            // The sharer named in the plan wins; otherwise the first person marked as self. With
            // neither, the error below sends the flow to ERROR.
            val peerSelf = plan.sharedBy ?: plan.persons.firstOrNull { it.isSelf }?.id
                ?: error("对方资料里没有“我”")
            val peerSelfPerson = plan.persons.firstOrNull { it.id == peerSelf }
                ?: error("对方资料里没有“我”")
            relRemotePlan = plan
            relRemoteSelfId = peerSelf
            // Anchors and all manual choices from a previous relatives payload are dropped before
            // the new plan is used.
            relPeerAnchor = emptyMap(); relRemoteAnchor = null
            relManual.clear(); relApproved.clear(); relTakeRemote.clear()

            // 已知映射：本机别名表 + 对方记录的来源（性别一致才算）。
            val local = backup.localFamilySide()
            relLocalSide = local
            val localById = local.persons.associateBy { it.id }
            // Seed mapping from remote id to local id. Aliases count only when their local person
            // still exists.
            val seed = HashMap<String, String>()
            db.personAliasDao().getAll().forEach { a ->
                if (localById.containsKey(a.localPersonId)) seed[a.remotePersonId] = a.localPersonId
            }
            // Origins from the peer's records are added only when the genders match and the alias
            // table has no entry for that remote id, so aliases always win.
            plan.personOrigins.forEach { (remoteId, originMine) ->
                val local = localById[originMine] ?: return@forEach
                val r = plan.persons.firstOrNull { it.id == remoteId }
                if (r != null && r.gender == local.gender && remoteId !in seed) seed[remoteId] = originMine
            }
            relKnownMap = seed

            // 名单构建放到 Default 调度器。
            val (peerItems, localLists) = withContext(Dispatchers.Default) {
                tapLists(plan, this@TapViewModel, local, mid)
            }
            val (localItems, localGenders) = localLists
            // 锚点：先用已知映射，再试同 id；性别须一致。
            var autoAnchor = seed[peerSelf]
            if (autoAnchor != null && localById[autoAnchor]?.gender != peerSelfPerson.gender) autoAnchor = null
            if (autoAnchor == null && localById[peerSelf]?.gender == peerSelfPerson.gender) autoAnchor = peerSelf

            // relCrosswalk is cleared so nothing from an earlier payload is shown.
            _ui.update { s -> s.copy(relPeerName = peerSelfPerson.name, relPeerSelfId = peerSelf,
                relPeerSelfGender = peerSelfPerson.gender,
                relPeerPersons = peerItems, relPeerRemoteIds = plan.persons.mapTo(HashSet()) { it.id },
                relLocalPersons = localItems, relLocalGenders = localGenders,
                relLocalMyId = mid,
                relCrosswalk = null) }
            // With an anchor, the peer's self is already tied to a local person, so the identify
            // step is skipped.
            if (autoAnchor != null) {
                // 有锚点 → 直接进入挑选。
                relPeerAnchor = mapOf(peerSelf to autoAnchor)
                _ui.update { it.copy(stage = TapUiState.Stage.REL_PICK) }
            } else {
                // 无锚点 → 认人。
                _ui.update { it.copy(stage = TapUiState.Stage.REL_IDENTIFY) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            _ui.update { s -> s.copy(stage = TapUiState.Stage.ERROR, error = "对方资料无法解析") }
        }
    }

    /**
     * The user says the peer is this local person. The peer's self is mapped straight to them, and
     * any new-person anchor is dropped.
     */
    fun answerPeerIs(localId: String) {
        if (_ui.value.stage != Stage.REL_IDENTIFY) return
        relPeerAnchor = mapOf(relRemoteSelfId to localId)
        relRemoteAnchor = null
        _ui.update { it.copy(stage = Stage.REL_PICK) }
    }

    /**
     * The user says the peer is new and related to a local person by role. Only the remote anchor
     * is kept, and the direct mapping is cleared.
     */
    fun answerPeerNew(anchorLocalId: String, role: RelationRole) {
        if (_ui.value.stage != Stage.REL_IDENTIFY) return
        relPeerAnchor = emptyMap()
        relRemoteAnchor = FamilyMerge.RemoteAnchor(relRemoteSelfId, anchorLocalId, role)
        _ui.update { it.copy(stage = Stage.REL_PICK) }
    }

    /** 跳过添加亲属：清空本次会话，回到等待。 */
    fun skipRelatives() {
        // The received plan and anchors are dropped and wireStatus reset, so the next exchange
        // starts clean.
        relRemotePlan = null
        // The received plan and anchors are dropped and the status reset, so the next exchange
        // starts clean.
        relPeerAnchor = emptyMap()
        relRemoteAnchor = null
        wireStatus = STATUS_WAIT
        _ui.update { it.copy(stage = Stage.WAITING, notice = "已收到对方资料，本次没有添加") }
    }

    fun toggleRelPick(remoteId: String) {
        // 主人（self）不可取消
        if (remoteId == relRemoteSelfId) return
        _ui.update {
            if (it.stage != Stage.REL_PICK) it
            else it.copy(
                relPickSelected = if (it.relPickSelected.contains(remoteId))
                    it.relPickSelected - remoteId else it.relPickSelected + remoteId
            )
        }
    }

    /**
     * The first confirm with disconnected picks only shows the warning. A second confirm while the
     * warning is still set goes on to the merge.
     */
    fun confirmRelPick() {
        val st = _ui.value
        if (st.stage != Stage.REL_PICK) return
        val plan = relRemotePlan ?: return
        // 含 self（不可取消）+ 用户 toggled
        val sel = st.relPickSelected + relRemoteSelfId
        // Disconnection is checked on the peer's own relationships, from the peer's self outward.
        val relPairs = plan.relationships.map { it.sourcePersonId to it.targetPersonId }
        val disc = ShareScope.disconnected(sel, relPairs, relRemoteSelfId)
        if (disc.isNotEmpty() && st.relPickWarn == null) {
            _ui.update { it.copy(relPickWarn = disc) }
            return
        }
        // 没有断连 或 用户已看过警告 → 重新计算合并
        viewModelScope.launch { recomputeRelMerge() }
    }

    /** 警告后仍然继续。 */
    fun relPickProceed() {
        _ui.update { it.copy(relPickWarn = null) }
        viewModelScope.launch { recomputeRelMerge() }
    }
    fun relPickWarnDismiss() { _ui.update { it.copy(relPickWarn = null) } }

    /**
     * Narrows the peer's side to the picked people. Dates belong to picked people, preferences to
     * kept dates and offsets to kept preferences; a relationship is kept only when both ends are
     * picked.
     */
    private fun relRemoteSide(): FamilyMerge.Side? {
        val plan = relRemotePlan ?: return null
        val sel = _ui.value.relPickSelected + relRemoteSelfId
        // 只保留选中的人及其关联数据
        val side = backup.familySideOf(plan)
        val keptDates = side.dates.filter { sel.contains(it.personId) }
        val dateIds = keptDates.map { it.id }.toHashSet()
        val keptPrefs = side.prefs.filter { dateIds.contains(it.importantDateId) }
        val prefIds = keptPrefs.map { it.id }.toHashSet()
        return side.copy(
            persons = side.persons.filter { sel.contains(it.id) },
            phones = side.phones.filter { sel.contains(it.personId) },
            relationships = side.relationships.filter { sel.contains(it.sourcePersonId) && sel.contains(it.targetPersonId) },
            dates = keptDates,
            prefs = keptPrefs,
            offsets = side.offsets.filter { prefIds.contains(it.reminderPreferenceId) },
        )
    }

    // === 关系推断合并 ===

    private suspend fun recomputeRelMerge() {
        // Returns without change when no relatives payload is active, for example after
        // skipRelatives cleared the plan.
        val local = relLocalSide ?: return
        val remote = relRemoteSide() ?: return
        val mid = myId ?: return
        // isMerging is cleared on every path below, including failure, so the screen never stays
        // busy.
        _ui.update { it.copy(isMerging = true) }
        try {
            // 在后台线程计算合并结果
            val res = withContext(Dispatchers.Default) { relMergeResult(local, remote, mid) }
            when (res) {
                is FamilyMerge.Result.Reject -> _ui.update {
                    it.copy(
                        isMerging = false,
                        stage = TapUiState.Stage.REL_IDENTIFY,
                        rejectReason = res.reason,
                        relPlan = null,
                    )
                }
                is FamilyMerge.Result.Ok -> {
                    // Titles are resolved on the merged graph, so new people get titles relative
                    // to self.
                    val titles =
                        withContext(Dispatchers.Default) { relNewPersonTitles(local, res.plan, mid) }
                    _ui.update {
                        it.copy(
                            isMerging = false,
                            stage = TapUiState.Stage.REL_PREVIEW,
                            rejectReason = null,
                            relPlan = res.plan,
                            relNewTitles = titles,
                            // 手动指定的对应：id→本地人物名字(找不到则为空串)
                            relManualNames = relManual.mapValues { (_, localId) ->
                                local.persons.firstOrNull { p -> p.id == localId }?.name ?: ""
                            },
                            // 需确认的对应数：既非同一 id，也不同于已知对应
                            relRemapCount = res.plan.mapping.count { (k, v) -> k != v && relKnownMap[k] != v },
                            // 称谓补全数：要新记下的对应（写进别名表）
                            relNewAliases = res.plan.mapping.count { (k, v) -> k != v && relKnownMap[k] != v },
                        )
                    }
                }
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            _ui.update { it.copy(isMerging = false, rejectReason = "合并失败，请重试") }
        }
    }
    // 计算合并后新增人物相对本人的称谓(id→称谓，已故者加注)。
    private suspend fun relNewPersonTitles(
        local: FamilyMerge.Side, plan: FamilyMerge.Plan, mid: String,
    ): Map<String, String> {
        // The new people, relationships and dates are added to the local ones before titles are
        // resolved, so a new person reached only through another new person still gets a title.
        if (plan.newPersons.isEmpty()) return emptyMap()
        val merged = ShareImport.graphOf(
            local.persons + plan.newPersons, local.relationships + plan.newRelationships,
            local.dates + plan.newDates, lunar)
        // Titles are resolved from self. An unrelated or missing result falls back to a
        // placeholder, and deceased people get a suffix.
        val titles = engine.resolveAll(merged, mid)
        return plan.newPersons.associate { p ->
            val t = titles[p.id]?.takeIf { it.kind != KinshipKind.UNRELATED }?.standardTitle ?: "暂无称谓"
            p.id to (t + if (p.livingStatus == LivingStatus.DECEASED) "（已故）" else "")
        }
    }

    /** 给本地一侧人物生成选人下拉项('名字（称谓 · 已故）'，本人标'我')，并返回 id→性别。 */
    fun localPickItems(
        side: FamilyMerge.Side, selfId: String,
    ): Pair<List<PersonPickItem>, Map<String, Gender>> {
        // Builds a graph from one side and resolves titles from the given self id. tapLists calls
        // this for the peer's side with the peer's self, so the peer's people carry titles as the
        // peer sees them.
        val g = ShareImport.graphOf(side.persons, side.relationships, side.dates, lunar)
        val titles = engine.resolveAll(g, selfId)
        // 本地图 id→性别
        val genderById = side.persons.associate { it.id to it.gender }
        val items = side.persons.map { p ->
            val t = titles[p.id]
            // The label joins the title and the deceased mark with a dot; for self the title is
            // the fixed self word. With no parts, the label is the bare name.
            val tag = listOfNotNull(
                if (p.id == selfId) "我" else t?.takeIf { it.kind != KinshipKind.UNRELATED }?.displayTitle,
                if (p.livingStatus == LivingStatus.DECEASED) "已故" else null,
            ).joinToString(" · ")
            PersonPickItem(p.id, p.name, p.name + if (tag.isNotEmpty()) "（$tag）" else "")
        }
        return items to genderById
    }


    /** 勾选/取消一个对方候选，然后重算合并计划。 */
    fun relToggleCandidate(remoteId: String) {
        // A failed remove means the id was not approved yet, so it is added. Each tap flips the
        // choice and replans.
        if (!relApproved.remove(remoteId)) {
            relApproved.add(remoteId)
        }
        viewModelScope.launch { recomputeRelMerge() }
    }

    /**
     * Choosing remote adds the key to the take-remote set, choosing local removes it, and the plan
     * is worked out again.
     */
    fun relChooseConflict(key: FamilyMerge.ConflictKey, remote: Boolean) {
        if (remote) {
            relTakeRemote.add(key)
        } else {
            relTakeRemote.remove(key)
        }
        viewModelScope.launch { recomputeRelMerge() }
    }

    /**
     * Manual matches are added last to the mapping handed to FamilyMerge.plan, after known pairs
     * and the peer anchor, so a manual match overrides both for the same remote id.
     */
    fun relPickAsLocal(remoteId: String, localId: String) {
        relManual[remoteId] = localId
        viewModelScope.launch { recomputeRelMerge() }
    }

    /**
     * Removing a manual match lets the known mapping or anchor for that id apply again when the
     * plan is recomputed.
     */
    fun relUnpickAsLocal(remoteId: String) {
        relManual.remove(remoteId)
        viewModelScope.launch { recomputeRelMerge() }
    }

    /** 确认导入：有可写内容或新别名时才执行；进行中不重复触发。 */
    fun confirmRelImport() {
        // Only the plan on screen is imported. relBusy is set before the launch so a second tap is
        // ignored.
        val plan = _ui.value.relPlan ?: return
        if (_ui.value.relBusy || !(plan.hasWrites() || _ui.value.relNewAliases > 0)) return
        _ui.update { it.copy(relBusy = true) }
        viewModelScope.launch {
            try {
                // The aliases are written inside the import block. The exact transaction depends
                // on importFamilyMerge.
                backup.importFamilyMerge(plan, emptyMap()) { applyRelAliases(plan) }
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.REL_DONE,
                        relBusy = false,
                        relResult = if (plan.newPersons.isNotEmpty())
                            "已把对方带来的 ${plan.newPersons.size} 位家人加进你的家庭"
                        else
                            "已合并对方带来的资料",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The stage stays at REL_PREVIEW with an error, so the user can try again.
                _ui.update { it.copy(relBusy = false, relError = "合并失败，请重试") }
            }
        }
    }

    /**
     * Ends without importing and shows the no-new-content result; no merge is written.
     */
    fun finishRel() {
        _ui.update {
            it.copy(
                stage = TapUiState.Stage.REL_DONE,
                relNewAliases = 0,
                relBusy = false,
                relResult = "没有新内容",
            )
        }
    }

    /**
     * Clears the error and notice so the pick screen starts clean; the picks made earlier are
     * kept.
     */
    fun backToRelPick() {
        _ui.update { it.copy(stage = TapUiState.Stage.REL_PICK, relError = null, relNotice = null) }
    }

    /** 仅在待机或出错时可切换演练模式。 */
    fun setRehearsal(on: Boolean) {
        // Rehearsal can only change while waiting or in error, because the flag goes into the
        // Hello and would not match a Hello already sent.
        val st = _ui.value
        if (st.stage != TapUiState.Stage.WAITING && st.stage != TapUiState.Stage.ERROR) return
        _ui.update { it.copy(rehearsal = on) }
    }

    fun setWantUpdate(on: Boolean) {
        val st = _ui.value
        // The update wish is also sent in the Hello, so it can only change while waiting.
        if (st.stage != TapUiState.Stage.WAITING) return
        _ui.update { it.copy(wantUpdate = on) }
    }

    fun swapHalf() {
        // Only flips a display flag; no session state changes.
        _ui.update { it.copy(halvesSwapped = !it.halvesSwapped) }
    }

    /** 切换读/写角色：标记为手动选择并清掉提示。 */
    fun toggleRole() {
        // Manual flips are marked with roleManual, and the error text is cleared.
        val st = _ui.value
        if (st.stage != TapUiState.Stage.WAITING && st.stage != TapUiState.Stage.ERROR) return
        _ui.update { it.copy(isReader = !it.isReader, roleManual = true, error = null) }
    }

    /** 确认 CONFIRMING 中的待定项。 */
    fun confirmPending() {
        // Confirm calls outside CONFIRMING are ignored. The approvals below only take effect
        // through proceedAfterConfirm.
        val st = _ui.value
        if (st.stage != Stage.CONFIRMING) return
        when (st.confirm) {
            Confirm.SPOUSE_CANDIDATE,
            Confirm.PAIR_MISMATCH,
            -> {
                // Accepting a spouse or pairing mismatch approves the peer's self id, so the next
                // SpouseMerge.plan accepts them.
                val id = pendingPeerSelfId
                if (!id.isNullOrEmpty()) approvedIds += id
            }
            Confirm.FAMILY_CANDIDATES -> {
                val cands = st.candidates
                // A blocking candidate left unchecked counts as a refusal. For example, with
                // blocking candidate r1 unchecked, confirm behaves as decline and may cancel the
                // session.
                val missingSelection = cands.any { c ->
                    c.blocking && c.remoteId !in st.candidatesSelected
                }
                if (missingSelection) {
                    declinePending()
                    return
                }
                // approvedIds only grows within a session, so earlier approvals carry into later
                // plans.
                approvedIds += st.candidatesSelected
            }
            else -> {}
        }
        // Moves back to EXCHANGING and resumes the stashed payload, or packs the local one if it
        // is still needed.
        proceedAfterConfirm()
    }

    /** 拒绝 CONFIRMING 中的待定项。 */
    fun declinePending() {
        // Decline calls outside CONFIRMING are ignored.
        val st = _ui.value
        if (st.stage != Stage.CONFIRMING) return
        when (st.confirm) {
            Confirm.SPOUSE_CANDIDATE -> {
                // Refusing a spouse candidate sends REJECT_NOT_SPOUSE, and the peer shows its
                // matching notice.
                wireStatus = STATUS_REJECT
                wireCode = REJECT_NOT_SPOUSE
                _ui.update {
                    it.copy(
                        stage = Stage.ERROR,
                        error = "对方不是你已录入的配偶，未做合并",
                        confirm = Confirm.NONE,
                    )
                }
            }
            Confirm.FAMILY_CANDIDATES -> {
                val cands = st.candidates
                val hasBlocking = cands.any { it.blocking }
                // A blocking candidate cannot be skipped, so the whole session is cancelled.
                // Non-blocking ones are just left out and the exchange goes on.
                if (hasBlocking) {
                    wireStatus = STATUS_CANCEL
                    _ui.update {
                        it.copy(
                            stage = Stage.WAITING,
                            notice = "已取消：对方录入的配偶未经确认，不能合并",
                            sessionMode = SessionMode.NONE,
                            confirm = Confirm.NONE,
                            candidates = emptyList(),
                            candidatesSelected = emptySet(),
                        )
                    }
                } else {
                    proceedAfterConfirm()
                }
            }
            else -> {
                // Every other confirm type, in practice PAIR_MISMATCH, cancels and returns to
                // waiting with no merge.
                wireStatus = STATUS_CANCEL
                _ui.update {
                    it.copy(
                        stage = Stage.WAITING,
                        notice = "已取消；配对记录不一致时不会再合并",
                        sessionMode = SessionMode.NONE,
                        confirm = Confirm.NONE,
                    )
                }
            }
        }
    }

    /** 切换候选的勾选状态。 */
    fun toggleCandidate(remoteId: String) {
        // Flips one remote id in the selection; nothing is approved until confirmPending or
        // confirmUpdate runs.
        _ui.update {
            val next = if (remoteId in it.candidatesSelected) {
                it.candidatesSelected - remoteId
            } else {
                it.candidatesSelected + remoteId
            }
            it.copy(candidatesSelected = next)
        }
    }

    /** 确认后回到 EXCHANGING，并继续已暂存的交换。 */
    private fun proceedAfterConfirm() {
        // The status drops to WAIT first. The stage goes back to EXCHANGING before ensurePayload,
        // so payloadReady can then raise READY or CONFIRM.
        wireStatus = STATUS_WAIT
        _ui.update {
            it.copy(
                stage = Stage.EXCHANGING,
                confirm = Confirm.NONE,
                candidates = emptyList(),
                candidatesSelected = emptySet(),
            )
        }
        ensurePayload()
        // The stashed payload is only merged here on the non-reader side. It is cleared before the
        // launch so a second confirm cannot merge it twice.
        val stash = stashPayload
        // The stashed payload is only merged here on the non-reader side. It is cleared before the
        // launch so a second confirm cannot merge it twice.
        if (stash != null && !_ui.value.isReader) {
            stashPayload = null
            viewModelScope.launch {
                completeExchange(stash, stashStartAt)
            }
        }
    }

    /** 采纳 UPDATE_PREVIEW 中勾选的候选。 */
    fun confirmUpdate() {
        // Blocking candidates work as in confirmPending: one left unchecked cancels the whole
        // update.
        val st = _ui.value
        if (st.stage != Stage.UPDATE_PREVIEW) return
        val cands = st.candidates
        val missingSelection = cands.any { c ->
            c.blocking && c.remoteId !in st.candidatesSelected
        }
        if (missingSelection) {
            cancelUpdate()
            return
        }
        approvedIds += st.candidatesSelected
        val remote = pendingRemote
        val selfId = myId
        // With nothing new approved, the plan from prepareUpdatePreview stays as it is and is
        // simply confirmed.
        if (remote == null || selfId == null || st.candidatesSelected.isEmpty()) {
            wireStatus = STATUS_CONFIRM
            _ui.update {
                it.copy(
                    stage = Stage.EXCHANGING,
                    notice = null,
                    candidates = emptyList(),
                    candidatesSelected = emptySet(),
                )
            }
            maybeCardCommit()
            return
        }
        viewModelScope.launch {
            // Plans again against a fresh local snapshot with the wider approvals. If the new plan
            // is rejected, the earlier plan is kept.
            val local = backup.localMergeSnapshot()
            val r = SpouseMerge.plan(
                local, remote, selfId, pendingPeerSelf,
                pairing?.personMap ?: emptyMap(), approvedIds,
            )
            if (r is SpouseMerge.Result.Ok) pendingCommitPlan = r.plan
            // The confirm is reported on both paths, then maybeCardCommit commits at once on the
            // card side if the reader's DONE has already come.
            wireStatus = STATUS_CONFIRM
            _ui.update {
                it.copy(
                    stage = Stage.EXCHANGING,
                    notice = null,
                    candidates = emptyList(),
                    candidatesSelected = emptySet(),
                )
            }
            maybeCardCommit()
        }
    }

    /** 取消 UPDATE_PREVIEW，回到 WAITING。 */
    fun cancelUpdate() {
        // Clears the held snapshot and plan so no later DONE or status can commit the cancelled
        // update.
        val st = _ui.value
        if (st.stage != Stage.UPDATE_PREVIEW) return
        wireStatus = STATUS_CANCEL
        pendingRemote = null
        pendingCommitPlan = null
        _ui.update {
            it.copy(
                stage = Stage.WAITING,
                notice = "已取消更新",
                sessionMode = SessionMode.NONE,
                candidates = emptyList(),
                candidatesSelected = emptySet(),
            )
        }
    }

    /**
     * Reader-side commit. committed is set before the write so other paths cannot commit again,
     * and the plan is taken out before committing so it runs only once.
     */
    suspend fun commitPendingAndShow(reader: TapProtocol.TapReader) {
        committed = true
        val plan = pendingCommitPlan
        pendingCommitPlan = null
        if (plan != null) {
            val isUpdate = _ui.value.sessionMode == TapUiState.SessionMode.UPDATE
            val peerSelfId = pendingPeerSelf
            val payloadSha = pendingPayloadSha
            // commitPlan has already set ERROR. The peer gets REJECT_PAIR_MISMATCH, and no DONE or
            // show follows.
            if (commitPlan(plan, isUpdate, peerSelfId, payloadSha) == null) {
                // Tell the peer that the commit failed.
                runCatching { reader.status(STATUS_REJECT, REJECT_PAIR_MISMATCH) }
                return
            }
        }
        // Labels are shown only after a successful commit, or when there was no plan to commit.
        applyPendingLabels()
        // The start time is set on the shared clock and the same value goes to the card in DONE.
        // Both phones therefore start at one moment, with the card using its clock offset.
        val startAt = sharedNow() + SHOW_DELAY_MS
        runCatching { reader.done(startAt) }
        enterShow(startAt)
    }

    /**
     * Shows at most 8 labels plus a count of the rest; 11 labels show 8 with 3 extra, and 5 labels
     * show 5 with 0 extra.
     */
    private fun applyPendingLabels() {
        if (pendingLabels.isEmpty()) return
        _ui.update { it.copy(familyLabels = pendingLabels.take(8), familyLabelsExtra = (pendingLabels.size - 8).coerceAtLeast(0)) }
    }

    /**
     * Card-side commit. It needs a plan, the card role, DONE from the reader and a local CONFIRM;
     * it is called from several places and only the first call that meets every condition commits.
     */
    fun maybeCardCommit() {
        val plan = pendingCommitPlan ?: return
        if (committed || _ui.value.isReader || !peerDoneArrived) return
        if (wireStatus != STATUS_CONFIRM) return
        // committed is set and the plan cleared before launching, so a status callback racing with
        // DONE cannot commit twice.
        committed = true
        pendingCommitPlan = null
        viewModelScope.launch {
            val isUpdate = _ui.value.sessionMode == TapUiState.SessionMode.UPDATE
            val peerSelfId = pendingPeerSelf
            val payloadSha = pendingPayloadSha
            if (commitPlan(plan, isUpdate, peerSelfId, payloadSha) == null) {
                // Status reported to the peer for a failed commit.
                wireStatus = STATUS_REJECT
                wireCode = REJECT_PAIR_MISMATCH
                return@launch
            }
            applyPendingLabels()
            // Starts at the reader's time from DONE, so both shows line up.
            enterShow(peerStartAt)
        }
    }

    /**
     * Only the card side resets the card, and only once the role is known. The rest clears every
     * session and relatives field, then refreshStage chooses the waiting stage again.
     */
    fun retry() {
        if (_ui.value.roleReady && !_ui.value.isReader) card.reset()
        peerStartAt = null
        peerDoneArrived = false
        pendingCommitPlan = null
        committed = false
        negotiatedPairingId = null
        approvedIds.clear()
        candidatesDecided = false
        stashPayload = null
        pendingPeerSelf = ""
        pendingPeerSelfId = ""
        pendingRemote = null
        pendingLabels = emptyList()
        peerStatusSeen = STATUS_WAIT
        wireStatus = STATUS_WAIT
        wireCode = 0
        relScope = null
        relRemotePlan = null
        relRemoteSelfId = ""
        relKnownMap = emptyMap()
        relLocalSide = null
        relPeerAnchor = emptyMap()
        relRemoteAnchor = null
        relManual.clear()
        relApproved.clear()
        relTakeRemote.clear()
        _ui.update {
            it.copy(
                stage = TapUiState.Stage.CHECKING,
                peerName = "",
                familyCount = 0,
                memorialLine = "",
                memorialHint = null,
                error = null,
                notice = null,
                memorialAnniversary = false,
                sessionMode = TapUiState.SessionMode.NONE,
                confirm = TapUiState.Confirm.NONE,
                candidates = emptyList(),
                candidatesSelected = emptySet(),
                approvedIds = emptySet(),
                clockOffsetMs = 0L,
                startAt = null,
                isMale = it.isMale,
                familyLabels = emptyList(),
                familyLabelsExtra = 0,
                relPlan = null,
                relBusy = false,
                tapKind = entryKind,
                relPeerName = "",
                relPeerSelfId = "",
                relPeerPersons = emptyList(),
                relPickSelected = emptySet(),
                relPickWarn = null,
                relNewTitles = emptyMap(),
                relResult = null,
                relManualNames = emptyMap(),
                relError = null,
                relNotice = null,
            )
        }
        // With roleReady still true, refreshStage replaces CHECKING with the right waiting or
        // scope stage.
        refreshStage()
    }

    /**
     * Restarts the show on this phone only, at a new start time on the shared clock.
     */
    fun replay() {
        if (_ui.value.stage != TapUiState.Stage.SHOW) return
        _ui.update { it.copy(startAt = sharedNow() + SHOW_DELAY_MS) }
    }

    /**
     * The start time falls back in order: the one passed in, the one from the peer's DONE, then a
     * new one on the shared clock.
     */
    fun enterShow(startAt: Long?) {
        _ui.update { it.copy(stage = TapUiState.Stage.SHOW, startAt = startAt ?: peerStartAt ?: (sharedNow() + SHOW_DELAY_MS)) }
        // Saves the role used, so init can preselect it for the next tap.
        viewModelScope.launch { pairingStore.rememberRole(_ui.value.isReader) }
    }

    /**
     * Both memorial values come from the two date lists in the Hellos and today's date, with lunar
     * dates converted.
     */
    private fun memorialText(h: TapProtocol.Hello): String = TapMemorial.text(TapMemorial.display(myDates, h.dates, LocalDate.now(), lunar))

    private fun memorialAnniv(h: TapProtocol.Hello): Boolean = TapMemorial.display(myDates, h.dates, LocalDate.now(), lunar).isAnniversary

    private fun memorialHint(h: TapProtocol.Hello, updateNote: String? = null): String? {
        // Joins the date-mismatch note and the update note with a line break. When both are null
        // the text is blank, so the result is null and no hint is shown.
        val dateMismatchNote = if (TapMemorial.display(myDates, h.dates, LocalDate.now(), lunar).dateCheckHint) {
            "两边记的纪念日不一致，回家在家人详情里核对"
        } else null

        return listOfNotNull(dateMismatchNote, updateNote).joinToString("\n").takeIf { it.isNotBlank() }
    }

    /**
     * Both roles use this dispatch: the reader after recvPayload, the card from its onPeerPayload
     * callback. MEMORIAL and NONE fall to completeExchange.
     */
    suspend fun onCardPeerPayload(bytes: ByteArray) {
        when (_ui.value.sessionMode) {
            TapUiState.SessionMode.UPDATE -> prepareUpdatePreview(deflated = bytes)
            TapUiState.SessionMode.RELATIVES -> enterRelatives(deflated = bytes)
            else -> completeExchange(deflated = bytes, startAt = null)
        }
    }

    /**
     * Plans the update before any confirm and shows its counts; the user's choice on the preview
     * then decides the commit.
     */
    private suspend fun prepareUpdatePreview(deflated: ByteArray) {
        val myId = myId ?: return
        try {
            val raw = backup.inflatePayload(deflated)
            val plan: RestorePlan = BackupJson.parsePlan(raw)
            // With no sharer and no self marked in the payload, first throws and the catch below
            // shows the parse error.
            val peerSelf = plan.sharedBy ?: plan.persons.first { it.isSelf }.id
            val local = backup.localMergeSnapshot()
            val remote = backup.mergeSnapshotOf(plan)

            when (val r = SpouseMerge.plan(local = local, remote = remote, myId = myId, peerId = peerSelf, personMap = pairing?.personMap ?: emptyMap(), approvedIds = approvedIds)) {
                is SpouseMerge.Result.Reject -> {
                    // 拒绝：把拒绝码回给对端，并显示原因。
                    wireStatus = STATUS_REJECT
                    wireCode = REJECT_PAIR_MISMATCH
                    _ui.update { it.copy(stage = Stage.ERROR, error = r.reason) }
                }

                is SpouseMerge.Result.Ok -> {
                    pendingCommitPlan = r.plan
                    pendingPeerSelf = peerSelf
                    // The hash of the compressed bytes goes with the commit to
                    // pairingStore.recordMerge.
                    pendingPayloadSha = TapProtocol.toHex(TapProtocol.sha256(deflated))
                    // 持有远端快照至 commit。
                    pendingRemote = remote
                    // NEED_CONFIRM is not an ok code, so the reader neither swaps nor commits
                    // until the user confirms or cancels.
                    wireStatus = STATUS_NEED_CONFIRM
                    _ui.update {
                        it.copy(
                            stage = Stage.UPDATE_PREVIEW,
                            updatePlanNewPersons = r.plan.newPersons.size,
                            updatePlanNewRelationships = r.plan.newRelationships.size,
                            updatePlanNewPhones = r.plan.newPhones.size,
                            updatePlanNewDates = r.plan.newDates.size,
                            updatePlanMapped = r.plan.idMap.size,
                            updatePlanConflicts = r.plan.conflicts.map(::conflictText),
                            candidates = r.plan.candidates,
                            candidatesSelected = emptySet(),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            _ui.update { it.copy(stage = Stage.ERROR, error = "对方资料无法解析") }
        }
    }

    // ═══════ helpers ═══════
    private fun conflictText(c: SpouseMerge.PlanConflict): String =
        if (c.field == "name") {
            "${c.localName}：对方记录的名字是「${c.remoteValue}」，本机保留「${c.localValue}」"
        } else {
            "${c.localName} 的${dateTypeText(c.field)}不一致：本机 ${c.localValue}，对方 ${c.remoteValue}"
        }

    /**
     * Any field name not listed here is shown as the raw text.
     */
    private fun dateTypeText(t: String): String =
        when (t) {
            "BIRTHDAY" -> "生日"
            "WEDDING_ANNIVERSARY" -> "结婚纪念日"
            "DEATH_ANNIVERSARY" -> "忌日"
            else -> t
        }

    /**
     * Ignored once the show has started, since a rehearsal can enter SHOW on DONE before this
     * runs.
     */
    private suspend fun completeExchange(deflated: ByteArray, startAt: Long?) {
        if (_ui.value.stage == TapUiState.Stage.SHOW) return
        val mid = myId ?: return
        try {
            val zip = backup.inflatePayload(deflated)
            val plan = BackupJson.parsePlan(zip)
            // Fall back to the peer's own person when the payload doesn't name its sharer.
            val peerSelf = plan.sharedBy ?: plan.persons.first { it.isSelf }.id
            val local = backup.localMergeSnapshot()
            val remote = backup.mergeSnapshotOf(plan)
            val r = SpouseMerge.plan(
                local,
                remote,
                mid,
                peerSelf,
                pairing?.personMap ?: emptyMap(),
                approvedIds,
            )
            when (r) {
                is SpouseMerge.Result.Reject -> {
                    wireStatus = STATUS_REJECT
                    wireCode = REJECT_PAIR_MISMATCH
                    _ui.update { it.copy(stage = TapUiState.Stage.ERROR, error = r.reason) }
                    return
                }
                is SpouseMerge.Result.Ok -> {
                    // Candidates not yet approved are shown once per session, except in a
                    // rehearsal. The payload is stashed and replanned after the user decides.
                    val undecided = r.plan.candidates.filter { it.remoteId !in approvedIds }
                    if (undecided.isNotEmpty() && !candidatesDecided && !_ui.value.sessionRehearsal) {
                        // Stash the payload and ask the user to decide the candidates first.
                        candidatesDecided = true
                        stashPayload = deflated
                        stashStartAt = startAt
                        wireStatus = STATUS_NEED_CONFIRM
                        _ui.update {
                            it.copy(
                                stage = TapUiState.Stage.CONFIRMING,
                                confirm = TapUiState.Confirm.FAMILY_CANDIDATES,
                                candidates = undecided,
                                candidateIds = undecided.map { c -> c.remoteId }.toSet(),
                            )
                        }
                        return
                    }
                    // Labels are kept for every mode but UPDATE, which shows its preview counts
                    // instead.
                    if (_ui.value.sessionMode != TapUiState.SessionMode.UPDATE) {
                        pendingLabels = TapReveal.labels(local, r.plan, mid, engine, lunar)
                            .map { TapUiState.FamilyLabel(it.title, it.name) }
                    }
                    // A rehearsal keeps no plan, so neither commit path will write anything.
                    if (!_ui.value.sessionRehearsal) {
                        pendingCommitPlan = r.plan
                        pendingPeerSelf = peerSelf
                        pendingPayloadSha = TapProtocol.toHex(TapProtocol.sha256(deflated))
                    }
                    // The reader commits from its polling loop once both sides confirm; the card
                    // side tries below.
                    wireStatus = STATUS_CONFIRM
                    // Only the non-reader side triggers the commit from here. A rehearsal has nothing
                    // to commit and may already be showing (started on DONE), so its labels go up now.
                    if (!_ui.value.isReader) {
                        if (_ui.value.sessionRehearsal) applyPendingLabels()
                        maybeCardCommit()
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _ui.update { it.copy(stage = TapUiState.Stage.ERROR, error = "对方资料无法解析") }
        }
    }

    /** 写入合并并记下配对；失败时进 ERROR 并返回 null。 */
    private suspend fun commitPlan(plan: SpouseMerge.MergePlan, isUpdate: Boolean, peerSelfId: String = "", payloadSha: String? = null): Unit? {
        // Resolve the pairing identity to record. 优先读 negotiation 阶段独立捕获的
        // pairingId, 避免 store cache 漂移.
        val capturedPairingId = negotiatedPairingId ?: pairing?.pairingId
        // The peer id passed in is used when not empty, else the one saved in the pairing.
        val capturedPeerSelfId = peerSelfId.takeIf { it.isNotEmpty() } ?: pairing?.peerSelfId ?: ""
        // The spouse's local id is where the plan maps the peer's self, falling back to the spouse
        // found at startup.
        val capturedSpouseSelfId = plan.mapping[capturedPeerSelfId] ?: mySpouseId
        // The pairing is recorded only when an id, a peer self id and a spouse id are all known;
        // otherwise the merge is still written with no pairing record.
        val canRecordPairing = capturedPairingId != null && capturedPeerSelfId.isNotEmpty() && capturedSpouseSelfId != null
        try {
            // The pairing record is written inside the import's block. The atomic behaviour
            // depends on importMerge.
            backup.importMerge(plan) {
                if (canRecordPairing) {
                    pairingStore.recordMerge(capturedPairingId!!, capturedPeerSelfId, capturedSpouseSelfId!!, plan, payloadSha)
                }
            }
            if (canRecordPairing) {
                // Sync pairing cache so it won't miss on subsequent check (merge path).
                pairing = pairingStore.current()
                _ui.update { it.copy(paired = true) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The exception text goes into the error screen; a null return tells both callers to
            // skip the show.
            _ui.update { it.copy(stage = TapUiState.Stage.ERROR, error = "合并失败：${e.message ?: "未知错误"}") }
            return null
        }
        return Unit
    }


    /** 互加亲人的合并计划：已认定的对应（别名、来源、锚点、手动指认）加上用户的勾选与冲突取舍。 */
    private fun relMergeResult(local: FamilyMerge.Side, remote: FamilyMerge.Side, @Suppress("UNUSED_PARAMETER") mid: String): FamilyMerge.Result =
        FamilyMerge.plan(local, remote, relKnownMap + relPeerAnchor + relManual, relApproved, relTakeRemote, relRemoteAnchor)

    /** 记下对方的人 → 本机的人，下次互加时直接对上。 */
    private suspend fun applyRelAliases(plan: FamilyMerge.Plan) {
        // Only pairs with different ids become aliases; a same-id match needs no alias to be found
        // again.
        db.personAliasDao().upsert(plan.mapping.filter { (r, l) -> r != l }.map { (r, l) -> PersonAlias(r, l) })
    }

    // ---------- 卡端：TapCard 收到读卡端的帧 ----------

    /** 读卡端拒绝了这次碰一碰。 */
    private fun onRejectReceived(code: Byte) = backToWaiting(peerEndNotice(STATUS_REJECT, code))

    /** DONE：有计划就提交；纪念、演练没有要写的，按读卡端的开场时间直接开场。 */
    private fun onDoneReceived(startAt: Long?) {
        // Tries the commit first. Memorial and rehearsal sessions have nothing to commit, so they
        // go straight to the show at the reader's time while still EXCHANGING.
        maybeCardCommit()
        val s = _ui.value
        if (s.stage == Stage.EXCHANGING && (s.sessionMode == SessionMode.MEMORIAL || s.sessionMode == SessionMode.REHEARSAL)) {
            applyPendingLabels()
            enterShow(startAt)
        }
    }

    /** 卡端起了新会话：上一轮对端的状态作废。 */
    private fun onSessionReset() {
        // A new session on the card clears the last peer's status and DONE, so maybeCardCommit
        // cannot act on old ones.
        peerStatusSeen = STATUS_WAIT
        peerDoneArrived = false
        peerStartAt = null
    }

    // ---------- 读卡端 ----------

    /** 握手、轮询双方状态、交换资料，双方都确认后提交并把开场时间发给卡端。 */
    private suspend fun runReaderSession(link: TapProtocol.ApduTransport) {
        // The reader copies the Hello built at this moment. The payload is read through the lambda
        // each time, so a pack that finishes later is still sent.
        val reader = TapProtocol.TapReader(link, ownHello(), { ownPayload ?: ByteArray(0) })
        var exchanged = false
        try {
            // The peer's Hello is handled inline and not launched, so the stage and status are set
            // before the first pass of the loop.
            onPeerHello(reader.connect())
            while (true) {
                val s = _ui.value
                // 本端拒绝、取消或出错：把状态告诉对方后结束。
                if (s.stage != Stage.EXCHANGING && s.stage != Stage.CONFIRMING && s.stage != Stage.UPDATE_PREVIEW) {
                    runCatching { reader.status(if (wireStatus == STATUS_REJECT) STATUS_REJECT else STATUS_CANCEL, wireCode) }
                    return
                }
                // 确认了候选后，接着处理暂存的对方资料。
                val stash = stashPayload
                if (stash != null && s.stage == Stage.EXCHANGING) {
                    stashPayload = null
                    completeExchange(stash, stashStartAt)
                    continue
                }
                // Each pass sends this phone's status and code and reads the peer's.
                val (peer, code) = reader.status(wireStatus, wireCode)
                peerStatusSeen = peer
                if (peer == STATUS_CANCEL || peer == STATUS_REJECT) {
                    backToWaiting(peerEndNotice(peer, code))
                    return
                }
                val mode = s.sessionMode
                // The payload is swapped once per session, only in payload modes and only when
                // exchangeOk accepts both status bytes.
                if (s.stage == Stage.EXCHANGING && needsPayload(mode) && !exchanged &&
                    exchangeOk(wireStatus, peer, mode == SessionMode.UPDATE || mode == SessionMode.RELATIVES)
                ) {
                    reader.sendPayload()
                    val bytes = reader.recvPayload()
                    exchanged = true
                    onCardPeerPayload(bytes)
                    // Relatives sessions end after the swap; the rest takes place in the pick and
                    // preview screens.
                    if (mode == SessionMode.RELATIVES) return
                } else if (s.stage == Stage.EXCHANGING && wireStatus == STATUS_CONFIRM && peer == STATUS_CONFIRM &&
                    (exchanged || !needsPayload(mode))
                ) {
                    commitPendingAndShow(reader)
                    return
                } else {
                    // Polls again after 100 ms while either side is still packing, confirming or
                    // waiting.
                    delay(100)   // 等对方准备好或确认
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An error after the show has started is ignored, so a dropped link does not cover a
            // finished tap.
            if (_ui.value.stage != Stage.SHOW) toError(e.message ?: "碰一碰中断了，请再碰一次")
        }
    }

    override fun onCleared() {
        // Stops the card session when the ViewModel is destroyed, so TapSession keeps no callbacks
        // into a dead ViewModel.
        session.deactivate()
    }
}

/** 互加亲人的两份名单：对方的人（称谓按对方的“我”），以及本机的人和性别。 */
internal fun tapLists(
    plan: RestorePlan,
    vm: TapViewModel,
    local: FamilyMerge.Side,
    mid: String,
): Pair<List<PersonPickItem>, Pair<List<PersonPickItem>, Map<String, Gender>>> {
    // Builds a merge side from the peer's whole plan, not only the picked people, so every peer
    // person can be listed.
    val remote = FamilyMerge.Side(plan.persons, plan.phones, plan.relationships, plan.importantDates, plan.reminderPreferences, plan.reminderOffsets)
    // The peer's titles are resolved from the peer's self; with no sharer and no self marked, an
    // empty id is used.
    val peerSelf = plan.sharedBy ?: plan.persons.firstOrNull { it.isSelf }?.id ?: ""
    // Returns the peer's pick items, and the local pick items with their gender map, both built by
    // localPickItems.
    return vm.localPickItems(remote, peerSelf).first to vm.localPickItems(local, mid)
}
