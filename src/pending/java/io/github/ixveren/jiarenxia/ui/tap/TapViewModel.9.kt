package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 手机互拍（含关系合并） */
class TapViewModel(
    private val backup: BackupManager = AppGraph.backup,
) : ViewModel() {

    private val _ui = MutableStateFlow(TapUiState())

    // 关系合并：手动指定「对方的人 → 本地的人」
    private val relManual = LinkedHashMap<String, String>()
    // 关系合并：已勾选要带入的对方候选
    private val relApproved = LinkedHashSet<String>()
    // 关系合并：冲突项中选了「用对方的」
    private val relTakeRemote = LinkedHashSet<FamilyMerge.ConflictKey>()

    /** 勾选/取消一个对方候选，然后重算合并计划。 */
    fun relToggleCandidate(remoteId: String) {
        // remove returns false when the id was absent, so one call toggles membership.
        if (!relApproved.remove(remoteId)) {
            relApproved.add(remoteId)
        }
        // The selection is changed synchronously; the recompute then reads the updated sets.
        viewModelScope.launch { recomputeRelMerge() }
    }

    fun relChooseConflict(key: FamilyMerge.ConflictKey, remote: Boolean) {
        if (remote) {
            relTakeRemote.add(key)
        } else {
            relTakeRemote.remove(key)
        }
        viewModelScope.launch { recomputeRelMerge() }
    }

    fun relPickAsLocal(remoteId: String, localId: String) {
        relManual[remoteId] = localId
        viewModelScope.launch { recomputeRelMerge() }
    }

    fun relUnpickAsLocal(remoteId: String) {
        relManual.remove(remoteId)
        viewModelScope.launch { recomputeRelMerge() }
    }

    /** 确认导入：有可写内容或新别名时才执行；进行中不重复触发。 */
    fun confirmRelImport() {
        val plan = _ui.value.relPlan ?: return
        // Import only when the plan writes something or there are new aliases; otherwise nothing
        // would change.
        if (_ui.value.relBusy || !(plan.hasWrites() || _ui.value.relNewAliases > 0)) return
        // Busy is set before launching, so a second tap arriving before the coroutine runs is
        // rejected by the check above.
        _ui.update { it.copy(relBusy = true) }
        viewModelScope.launch {
            try {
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
                // Rethrow cancellation so a cleared ViewModel is not shown as a failed merge; the
                // catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(relBusy = false, relError = "合并失败，请重试") }
            }
        }
    }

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

    fun backToRelPick() {
        // Clear old messages so they don't reappear on the pick screen.
        _ui.update { it.copy(stage = TapUiState.Stage.REL_PICK, relError = null, relNotice = null) }
    }

    /** 仅在待机或出错时可切换演练模式。 */
    fun setRehearsal(on: Boolean) {
        val st = _ui.value
        if (st.stage != TapUiState.Stage.WAITING && st.stage != TapUiState.Stage.ERROR) return
        _ui.update { it.copy(rehearsal = on) }
    }

    fun setWantUpdate(on: Boolean) {
        val st = _ui.value
        // Unlike rehearsal and role, this only changes while waiting, not after an error.
        if (st.stage != TapUiState.Stage.WAITING) return
        _ui.update { it.copy(wantUpdate = on) }
    }

    fun swapHalf() {
        _ui.update { it.copy(leftHalf = !it.leftHalf) }
    }

    /** 切换读/写角色：标记为手动选择并清掉提示。 */
    fun toggleRole() {
        val st = _ui.value
        if (st.stage != TapUiState.Stage.WAITING && st.stage != TapUiState.Stage.ERROR) return
        _ui.update { it.copy(isReader = !it.isReader, roleManual = true, error = null) }
    }
}
