package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.data.backup.BackupJson
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.domain.merge.SpousePairing
import io.github.ixveren.jiarenxia.domain.merge.TapReveal
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

// This file shows one section of the TapViewModel class: the coroutine-driven
// handling of an incoming tap exchange, from parsing the peer's payload through
// merging snapshots, deciding family candidates, and publishing the UI state.
// Members used here but declared in other sections:
//   fun maybeCardCommit()
class TapViewModel(
    private val backup: BackupManager,
    private val engine: KinshipEngine,
    private val lunar: LunarCalendar,
) : ViewModel() {

    private val _ui = MutableStateFlow(TapUiState())

    @Volatile
    private var candidatesDecided: Boolean = false

    private var myId: String? = null

    private var pairing: SpousePairing? = null

    @Volatile
    private var pendingCommitPlan: SpouseMerge.MergePlan? = null

    @Volatile
    private var pendingPayloadSha: String? = null

    @Volatile
    private var stashPayload: ByteArray? = null

    @Volatile
    private var stashStartAt: Long? = null

    @Volatile
    private var wireCode: Byte = 0

    @Volatile
    private var wireStatus: Byte = 0

    @Volatile
    private var pendingPeerSelf: String? = null

    @Volatile
    private var pendingLabels: List<TapUiState.FamilyLabel>? = null

    private val approvedIds = HashSet<String>()

    private suspend fun completeExchange(deflated: ByteArray, startAt: Long?) {
        // Once results are shown, a repeated exchange is ignored.
        if (_ui.value.stage == TapUiState.Stage.SHOW) return
        // Without our own person id there is nothing to merge against.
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
                    wireStatus = 4
                    wireCode = 5
                    _ui.update { it.copy(stage = TapUiState.Stage.ERROR, error = r.reason) }
                    return
                }
                is SpouseMerge.Result.Ok -> {
                    // Candidates already in approvedIds are not asked about again.
                    val undecided = r.plan.candidates.filter { it.remoteId !in approvedIds }
                    // The prompt appears at most once per exchange: the flag is set before asking,
                    // so a later pass proceeds even with candidates still unapproved. Rehearsal
                    // sessions never prompt.
                    if (undecided.isNotEmpty() && !candidatesDecided && !_ui.value.sessionRehearsal) {
                        // Stash the payload and ask the user to decide the candidates first.
                        candidatesDecided = true
                        stashPayload = deflated
                        stashStartAt = startAt
                        wireStatus = 5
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
                    // Relationship labels are skipped in UPDATE sessions.
                    if (_ui.value.sessionMode != TapUiState.SessionMode.UPDATE) {
                        pendingLabels = TapReveal.labels(local, r.plan, mid, engine, lunar)
                            .map { TapUiState.FamilyLabel(it.title, it.name) }
                    }
                    // A rehearsal computes the plan but never leaves a pending commit.
                    if (!_ui.value.sessionRehearsal) {
                        pendingCommitPlan = r.plan
                        pendingPeerSelf = peerSelf
                        // Hash of the deflated bytes as received, not of the inflated payload.
                        pendingPayloadSha = TapProtocol.toHex(TapProtocol.sha256(deflated))
                    }
                    wireStatus = 2
                    // Only the non-reader side triggers the commit from here.
                    if (!_ui.value.isReader) {
                        maybeCardCommit()
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation so the generic catch below never turns a cancelled coroutine
            // into an ERROR state.
            throw e
        } catch (e: Exception) {
            // Any inflate, parse or merge failure lands here, including a payload with neither
            // sharedBy nor a self person, where first() throws.
            _ui.update { it.copy(stage = TapUiState.Stage.ERROR, error = "对方资料无法解析") }
        }
    }
}
