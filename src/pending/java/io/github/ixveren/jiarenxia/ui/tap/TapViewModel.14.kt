package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.domain.merge.SpousePairing
import io.github.ixveren.jiarenxia.domain.merge.SpousePairingStore
import io.github.ixveren.jiarenxia.nfc.TapSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TapViewModel(
    val _ui: MutableStateFlow<TapUiState>,
    private val session: TapSession,
    private val backup: BackupManager,
    val pairingStore: SpousePairingStore,
    private var mySpouseId: String?,
) : ViewModel() {
    /** Latest established pairing (quick-display cache from [SpousePairingStore]). */
    var pairing: SpousePairing? = null

    /**
     * Per-negotiation pairingId. 独立存储而非读 [pairing] 的 pairingId,
     * commitPlan 优先使用它, 避免 store cache 变化带来的不一致.
     */
    @Volatile
    private var negotiatedPairingId: String? = null

    private suspend fun commitPlan(plan: SpouseMerge.MergePlan, isUpdate: Boolean, peerSelfId: String = "", payloadSha: String? = null) {
        // Resolve pairing identity for re-scan optimization. 优先读 negotiation 阶段独立捕获的
        // pairingId, 避免 store cache 漂移.
        val capturedPairingId = negotiatedPairingId ?: pairing?.pairingId
        // An empty argument means none was given, so fall back to the cached pairing, then to "".
        val capturedPeerSelfId = peerSelfId.takeIf { it.isNotEmpty() } ?: pairing?.peerSelfId ?: ""
        // Map the peer's self id through the plan to the local member; if unmapped, fall back to
        // mySpouseId.
        val capturedSpouseSelfId = plan.mapping[capturedPeerSelfId] ?: mySpouseId
        // All three must be known to record the pairing; otherwise the merge is still imported but
        // no pairing record is written.
        val canOptimize = capturedPairingId != null && capturedPeerSelfId.isNotEmpty() && capturedSpouseSelfId != null
        try {
            backup.importMerge(plan) {
                if (canOptimize) {
                    pairingStore.recordMerge(capturedPairingId!!, capturedPeerSelfId, capturedSpouseSelfId!!, plan, payloadSha)
                }
            }
            if (canOptimize) {
                // Sync pairing cache so it won't miss on subsequent check (merge path).
                pairing = pairingStore.current()
                _ui.update { it.copy(paired = true) }
            }
        } catch (e: CancellationException) {
            // Rethrow so coroutine cancellation propagates instead of being shown as a merge
            // failure.
            throw e
        } catch (e: Exception) {
            _ui.update { it.copy(stage = TapUiState.Stage.ERROR, message = "合并失败：${e.message ?: "未知错误"}") }
        }
    }

    override fun onCleared() {
        // Stop the NFC session once the ViewModel is cleared.
        session.deactivate()
    }

    companion object
}
