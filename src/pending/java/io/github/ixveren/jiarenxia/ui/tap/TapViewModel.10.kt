package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.domain.merge.SpousePairing
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Confirm
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.SessionMode
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Stage
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TapViewModel : ViewModel() {
    private val backup = BackupManager()

    private val _ui = MutableStateFlow(TapUiState())

    var pairing: SpousePairing? = null

    @Volatile private var pendingCommitPlan: SpouseMerge.MergePlan? = null

    // UPDATE_PREVIEW 待用的对方快照；取消即清
    @Volatile private var pendingRemote: SpouseMerge.Snapshot? = null
    @Volatile private var pendingPeerSelf: String? = null

    @Volatile private var stashPayload: ByteArray? = null
    @Volatile private var stashStartAt: Long? = null

    private val approvedIds = HashSet<String>()
    @Volatile private var pendingPeerSelfId: String? = null

    @Volatile private var wireStatus: Byte = 0
    @Volatile private var wireCode: Byte = 0
    private var myId: String? = null

    /** 确认 CONFIRMING 中的待定项。 */
    fun confirmPending() {
        val st = _ui.value
        if (st.stage != Stage.CONFIRMING) return
        when (st.confirm) {
            Confirm.SPOUSE_CANDIDATE,
            Confirm.PAIR_MISMATCH,
            -> {
                // A null or empty peer id adds nothing to approvedIds, but the exchange still
                // proceeds.
                val id = pendingPeerSelfId
                if (!id.isNullOrEmpty()) approvedIds += id
            }
            Confirm.FAMILY_CANDIDATES -> {
                val cands = st.candidates
                // A blocking candidate left unticked turns the confirm into a decline, so blocking
                // entries can only be merged when the user selects them explicitly.
                val missingSelection = cands.any { c ->
                    c.blocking && c.remoteId !in st.candidatesSelected
                }
                if (missingSelection) {
                    declinePending()
                    return
                }
                // approvedIds only grows in this class, so earlier approvals carry into later
                // plans.
                approvedIds += st.candidatesSelected
            }
            else -> {}
        }
        proceedAfterConfirm()
    }

    /** 拒绝 CONFIRMING 中的待定项。 */
    fun declinePending() {
        val st = _ui.value
        if (st.stage != Stage.CONFIRMING) return
        when (st.confirm) {
            // Declining a spouse candidate ends in ERROR rather than WAITING, so this session
            // cannot resume. PAIR_MISMATCH falls to the else branch and returns to WAITING.
            Confirm.SPOUSE_CANDIDATE -> {
                wireStatus = 4
                wireCode = 4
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
                // With no blocking candidates, declining just leaves the optional ones unapproved
                // and the exchange continues.
                if (hasBlocking) {
                    wireStatus = 3
                    _ui.update {
                        it.copy(
                            stage = Stage.WAITING,
                            resultText = "已取消：对方录入的配偶未经确认，不能合并",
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
                wireStatus = 3
                _ui.update {
                    it.copy(
                        stage = Stage.WAITING,
                        resultText = "已取消；配对记录不一致时不会再合并",
                        sessionMode = SessionMode.NONE,
                        confirm = Confirm.NONE,
                    )
                }
            }
        }
    }

    /** 切换候选的勾选状态。 */
    fun toggleCandidate(remoteId: String) {
        // The toggle reads and writes the selection inside one update, so concurrent toggles do
        // not lose each other's changes.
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
        wireStatus = 0
        _ui.update {
            it.copy(
                stage = Stage.EXCHANGING,
                confirm = Confirm.NONE,
                candidates = emptyList(),
                candidatesSelected = emptySet(),
            )
        }
        ensurePayload()
        val stash = stashPayload
        // The stashed payload is only sent from the non-reader side. It is cleared before the
        // launch so a second confirm cannot send it twice.
        if (stash != null && !_ui.value.isReader) {
            stashPayload = null
            viewModelScope.launch {
                completeExchange(stash, stashStartAt)
            }
        }
    }

    /** 采纳 UPDATE_PREVIEW 中勾选的候选。 */
    fun confirmUpdate() {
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
        // Without a remote snapshot, an own id or any selection there is nothing to re-plan, so
        // the exchange continues with whatever plan is already pending.
        if (remote == null || selfId == null || st.candidatesSelected.isEmpty()) {
            wireStatus = 2
            _ui.update {
                it.copy(
                    stage = Stage.EXCHANGING,
                    resultText = null,
                    candidates = emptyList(),
                    candidatesSelected = emptySet(),
                )
            }
            maybeCardCommit()
            return
        }
        viewModelScope.launch {
            val local = backup.localMergeSnapshot()
            val r = SpouseMerge.plan(
                local, remote, selfId, pendingPeerSelf,
                pairing?.personMap ?: emptyMap(), approvedIds,
            )
            // A non-Ok result leaves pendingCommitPlan unchanged.
            if (r is SpouseMerge.Result.Ok) pendingCommitPlan = r.plan
            wireStatus = 2
            _ui.update {
                it.copy(
                    stage = Stage.EXCHANGING,
                    resultText = null,
                    candidates = emptyList(),
                    candidatesSelected = emptySet(),
                )
            }
            maybeCardCommit()
        }
    }

    /** 取消 UPDATE_PREVIEW，回到 WAITING。 */
    fun cancelUpdate() {
        val st = _ui.value
        if (st.stage != Stage.UPDATE_PREVIEW) return
        // 3 is set on every cancel path in this class, 0 when resuming and 2 after an accepted
        // update.
        wireStatus = 3
        // Dropping the snapshot and the plan keeps a later confirmUpdate or commit from using data
        // from this cancelled preview.
        pendingRemote = null
        pendingCommitPlan = null
        _ui.update {
            it.copy(
                stage = Stage.WAITING,
                resultText = "已取消更新",
                sessionMode = SessionMode.NONE,
                candidates = emptyList(),
                candidatesSelected = emptySet(),
            )
        }
    }
}
