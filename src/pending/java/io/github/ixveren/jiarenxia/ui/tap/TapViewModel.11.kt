package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixveren.jiarenxia.data.backup.RestorePlan
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.domain.merge.SpousePairingStore
import io.github.ixveren.jiarenxia.domain.merge.TapMemorial
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate

class TapViewModel(
    private val lunar: LunarCalendar,
    private val pairingStore: SpousePairingStore,
    private val entryKind: Byte,
) : ViewModel() {

    private val _ui = MutableStateFlow(TapUiState())

    @Volatile private var wireCode: Byte = 0

    @Volatile private var stashPayload: ByteArray? = null

    private var myDates: List<TapProtocol.DateWire> = emptyList()

    @Volatile private var pendingPeerSelf: String = ""

    @Volatile private var pendingPeerSelfId: String = ""

    @Volatile private var pendingRemote: SpouseMerge.Snapshot? = null

    @Volatile private var pendingLabels: List<TapUiState.FamilyLabel> = emptyList()

    @Volatile private var negotiatedPairingId: String? = null
    @Volatile private var candidatesDecided: Boolean = false
    private val approvedIds = HashSet<String>()

    @Volatile private var peerStartAt: Long? = null

    @Volatile private var peerStatusSeen: Byte = 0

    @Volatile private var wireStatus: Byte = 0

    @Volatile private var peerDoneArrived: Boolean = false

    @Volatile private var committed: Boolean = false

    @Volatile private var relScope: Set<String>? = null

    private var relRemotePlan: RestorePlan? = null

    private var relRemoteSelfId: String = ""

    private var relKnownMap: Map<String, String> = emptyMap()

    private var relLocalSide: FamilyMerge.Side? = null

    private var relPeerAnchor: Map<String, String> = emptyMap()

    private var relRemoteAnchor: FamilyMerge.RemoteAnchor? = null

    @Volatile private var pendingCommitPlan: SpouseMerge.MergePlan? = null

    @Volatile private var pendingPayloadSha: String? = null

    private val relManual = LinkedHashMap<String, String>()

    private val relApproved = LinkedHashSet<String>()

    private val relTakeRemote = LinkedHashSet<FamilyMerge.ConflictKey>()

    suspend fun commitPendingAndShow(reader: TapProtocol.TapReader) {
        // The flag is set before the commit and the plan is taken out of the field first, so a
        // later maybeCardCommit or a repeat call never commits the same plan twice.
        committed = true
        val plan = pendingCommitPlan
        pendingCommitPlan = null
        if (plan != null) {
            val isUpdate = _ui.value.sessionMode == TapUiState.SessionMode.UPDATE
            val noteSelf = pendingPeerSelf
            val payloadSha = pendingPayloadSha
            // A null result means the commit failed; the session stops here without labels or the
            // show stage.
            if (commitPlan(plan, isUpdate, noteSelf, payloadSha) == null) {
                // Tell the peer that the commit failed.
                runCatching { reader.status(4, 5) }
                return
            }
        }
        applyPendingLabels()
        // Both sides start the show at the same shared-clock moment, 1.5 s ahead, which leaves
        // time for done() to reach the peer.
        val startAt = sharedNow() + 1500L
        runCatching { reader.done(startAt) }
        enterShow(startAt)
    }

    private fun applyPendingLabels() {
        if (pendingLabels.isEmpty()) return
        // At most 8 labels are shown and the rest only counted: 11 labels give 8 plus 3 extra,
        // while 5 labels give 0 extra instead of -3.
        _ui.update { it.copy(familyLabels = pendingLabels.take(8), familyLabelsExtra = (pendingLabels.size - 8).coerceAtLeast(0)) }
    }

    fun maybeCardCommit() {
        val plan = pendingCommitPlan ?: return
        // Only the card side commits here, and only once the peer's done has arrived and the wire
        // status is 2.
        if (committed || _ui.value.isReader || !peerDoneArrived) return
        if (wireStatus != 2.toByte()) return
        // Marked before launching so a second call made while the commit is still running returns
        // early.
        committed = true
        pendingCommitPlan = null
        viewModelScope.launch {
            val isUpdate = _ui.value.sessionMode == TapUiState.SessionMode.UPDATE
            val noteSelf = pendingPeerSelf
            val payloadSha = pendingPayloadSha
            if (commitPlan(plan, isUpdate, noteSelf, payloadSha) == null) {
                // Status reported to the peer for a failed commit.
                wireStatus = 4
                wireCode = 5
                return@launch
            }
            applyPendingLabels()
            // Uses the start time the peer sent, so both screens play together.
            enterShow(peerStartAt)
        }
    }

    fun retry() {
        // The card is reset only once the role is known and this side is not the reader.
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
        peerStatusSeen = 0
        wireStatus = 0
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
                peerCount = 0,
                memorial = null,
                hint = null,
                error = null,
                anniversary = false,
                sessionMode = TapUiState.SessionMode.NONE,
                confirm = TapUiState.Confirm.NONE,
                candidates = emptyList(),
                approvedIds = emptySet(),
                sharedAt = 0L,
                startAt = null,
                isMale = it.isMale,
                familyLabels = emptyList(),
                familyLabelsExtra = 0,
                updatePreview = null,
                updateBusy = false,
                relPreview = null,
                relBusy = false,
                entryKind = entryKind,
                relRemoteName = null,
                relRemoteSelf = "",
                relCandidates = emptyList(),
                relApproved = emptySet(),
                relConflict = null,
                relPreviewLabels = null,
                relSummary = null,
                relManual = emptyMap(),
                relTakeRemote = emptyMap(),
                relStep = 0,
                relDone = false,
                relNote = "",
            )
        }
        refreshStage()
    }

    fun replay() {
        // A replay is only allowed while the show stage is on screen.
        if (_ui.value.stage != TapUiState.Stage.SHOW) return
        _ui.update { it.copy(startAt = sharedNow() + 1500L) }
    }

    fun enterShow(startAt: Long?) {
        // The start time falls back in order: the argument, then the peer's start time, then 1.5 s
        // from now.
        _ui.update { it.copy(stage = TapUiState.Stage.SHOW, startAt = startAt ?: peerStartAt ?: (sharedNow() + 1500L)) }
        viewModelScope.launch { pairingStore.rememberRole(_ui.value.isReader) }
    }

    private fun memorialText(h: TapProtocol.Hello): String = TapMemorial.text(TapMemorial.display(myDates, h.dates, LocalDate.now(), lunar))

    private fun memorialAnniv(h: TapProtocol.Hello): Boolean = TapMemorial.display(myDates, h.dates, LocalDate.now(), lunar).isAnniversary

    private fun memorialHint(h: TapProtocol.Hello, updateNote: String? = null): String? {
        val lifecycle = if (TapMemorial.display(myDates, h.dates, LocalDate.now(), lunar).dateCheckHint) {
            "两边记的纪念日不一致，回家在家人详情里核对"
        } else null

        // Joins whichever notes exist, one per line; with neither note the hint is null rather
        // than an empty string.
        return listOfNotNull(lifecycle, updateNote).joinToString("\n").takeIf { it.isNotBlank() }
    }

    suspend fun onCardPeerPayload(bytes: ByteArray) {
        // In any mode other than update or relatives the payload is treated as a plain exchange,
        // with no start time of its own.
        when (_ui.value.sessionMode) {
            TapUiState.SessionMode.UPDATE -> prepareUpdatePreview(deflated = bytes)
            TapUiState.SessionMode.RELATIVES -> enterRelatives(deflated = bytes)
            else -> completeExchange(deflated = bytes, startAt = null)
        }
    }

    companion object
}
