package io.github.ixveren.jiarenxia.ui.tap

import android.app.Application
import androidx.lifecycle.ViewModel
import io.github.ixveren.jiarenxia.data.backup.BackupJson
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.RestorePlan
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.domain.merge.SpousePairing
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Stage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TapViewModel(
    app: Application,
) : ViewModel() {
    private val backup = BackupManager(app, db, prefs)

    private val _ui = MutableStateFlow(TapUiState())

    private var myId: String? = null

    // 更新流程的中间状态。
    @Volatile private var pendingRemote: SpouseMerge.Snapshot? = null

    @Volatile private var pendingPayloadSha: String? = null

    @Volatile private var pendingPeerSelf: String? = null

    @Volatile private var pendingCommitPlan: SpouseMerge.MergePlan? = null

    private var pairing: SpousePairing? = null

    private val approvedIds = HashSet<String>()

    /**
     * 回给对端的状态与错误码。
     */
    @Volatile private var wireStatus: Byte = TapProtocol.STATUS_NONE

    @Volatile private var wireCode: Byte = 0x00

    /**
     * Inflates the peer's payload, parses it and plans a merge with local data. On success it
     * stores the pending state and shows the preview counts; on reject or any failure it moves to
     * ERROR.
     */
    private suspend fun prepareUpdatePreview(deflated: ByteArray) {
        // Without a local id, nothing is planned and the UI is left unchanged.
        val myId = myId ?: return
        try {
            val raw = backup.inflatePayload(deflated)
            val plan: RestorePlan = BackupJson.parsePlan(raw)
            // Prefers sharedBy. Otherwise first throws if no person is marked self, which ends in
            // the generic parse error below.
            val peerSelf = plan.sharedBy ?: plan.persons.first { it.isSelf }.id
            val local = backup.localMergeSnapshot()
            val remote = backup.mergeSnapshotOf(plan)

            // With no pairing, the plan runs with an empty person map.
            when (val r = SpouseMerge.plan(local = local, remote = remote, myId = myId, peerId = peerSelf, personMap = pairing?.personMap ?: emptyMap(), approvedIds = approvedIds)) {
                is SpouseMerge.Result.Reject -> {
                    // 拒绝：把拒绝码回给对端，并显示原因。
                    wireStatus = 4
                    wireCode = 5
                    _ui.update { it.copy(stage = Stage.ERROR, errorMessage = r.reason) }
                }

                is SpouseMerge.Result.Ok -> {
                    // All pending fields are set before the stage switches to UPDATE_PREVIEW, so
                    // anything reacting to that stage sees a complete set.
                    pendingCommitPlan = r.plan
                    pendingPeerSelf = peerSelf
                    // The hash covers the compressed bytes as received, not the inflated JSON.
                    pendingPayloadSha = TapProtocol.toHex(TapProtocol.sha256(deflated))
                    // 持有远端快照至 commit。
                    pendingRemote = remote
                    wireStatus = 5
                    _ui.update {
                        it.copy(
                            stage = Stage.UPDATE_PREVIEW,
                            updatePlanNewPersons = r.plan.newPersons.size,
                            updatePlanNewRelationships = r.plan.newRelationships.size,
                            updatePlanNewPhones = r.plan.newPhones.size,
                            updatePlanNewDates = r.plan.newDates.size,
                            updatePlanMapped = r.plan.idMap.size,
                            updatePlanConflicts = r.plan.conflicts.map(::conflictText),
                            updatePlanCandidates = r.plan.candidates,
                            updatePlanSelected = emptySet(),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the Exception catch below.
            throw e
        } catch (_: Exception) {
            // The wire status is not changed on this path.
            _ui.update { it.copy(stage = Stage.ERROR, errorMessage = "对方资料无法解析") }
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
     * Unknown types are shown as their raw value.
     */
    private fun dateTypeText(t: String): String =
        when (t) {
            "BIRTHDAY" -> "生日"
            "WEDDING_ANNIVERSARY" -> "结婚纪念日"
            "DEATH_ANNIVERSARY" -> "忌日"
            else -> t
        }
}
