package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.RestorePlan
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import io.github.ixveren.jiarenxia.ui.share.ShareScope
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Stage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TapViewModel(private val backup: BackupManager) : ViewModel() {

    /** 对方发来的备份计划；null = 没有活跃会话。 */
    private var relRemotePlan: RestorePlan? = null

    /** 对方→本机锚点映射。 */
    internal var relPeerAnchor: Map<String, String> = emptyMap()

    /** 对方本人的远端 id。 */
    private var relRemoteSelfId: String = ""

    /** 对方是新人时设置的锚点。 */
    internal var relRemoteAnchor: FamilyMerge.RemoteAnchor? = null

    @Volatile
    internal var wireStatus: Byte = 0

    private val _ui = MutableStateFlow(TapUiState())

    fun answerPeerIs(localId: String) {
        if (_ui.value.stage != Stage.REL_IDENTIFY) return
        // Map the remote self to an existing local person and clear relRemoteAnchor. Only one of
        // the two identifications stays set.
        relPeerAnchor = mapOf(relRemoteSelfId to localId)
        relRemoteAnchor = null
        _ui.update { it.copy(stage = Stage.REL_PICK) }
    }

    fun answerPeerNew(anchorLocalId: String, role: RelationRole) {
        if (_ui.value.stage != Stage.REL_IDENTIFY) return
        // This is the reverse of answerPeerIs: the peer is new, so the anchor mapping is emptied.
        relPeerAnchor = emptyMap()
        relRemoteAnchor = FamilyMerge.RemoteAnchor(relRemoteSelfId, anchorLocalId, role)
        _ui.update { it.copy(stage = Stage.REL_PICK) }
    }

    /** 跳过添加亲属：清空本次会话，回到等待。 */
    fun skipRelatives() {
        // Every session field is reset, including wireStatus, so the next exchange starts clean.
        relRemotePlan = null
        relPeerAnchor = emptyMap()
        relRemoteAnchor = null
        wireStatus = 0
        _ui.update { it.copy(stage = Stage.WAITING, message = "已收到对方资料，本次没有添加") }
    }

    fun toggleRelPick(remoteId: String) {
        // 主人（self）不可取消
        if (remoteId == relRemoteSelfId) return
        _ui.update {
            // Outside REL_PICK the state is returned unchanged. Toggling the same id twice removes
            // it again.
            if (it.stage != Stage.REL_PICK) it
            else it.copy(
                relPickSelected = if (it.relPickSelected.contains(remoteId))
                    it.relPickSelected - remoteId else it.relPickSelected + remoteId
            )
        }
    }

    fun confirmRelPick() {
        val st = _ui.value
        if (st.stage != Stage.REL_PICK) return
        val plan = relRemotePlan ?: return
        // 含 self（不可取消）+ 用户 toggled
        val sel = st.relPickSelected + relRemoteSelfId
        val relPairs = plan.relationships.map { it.sourcePersonId to it.targetPersonId }
        val disc = ShareScope.disconnected(sel, relPairs, relRemoteSelfId)
        // The warning blocks only the first confirm. Once relPickWarn is set, confirming again
        // proceeds to the merge despite the disconnected people.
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

    private fun relRemoteSide(): FamilyMerge.Side? {
        val plan = relRemotePlan ?: return null
        val sel = _ui.value.relPickSelected + relRemoteSelfId
        // 只保留选中的人及其关联数据
        val side = backup.familySideOf(plan)
        // Filtering cascades: dates keep only selected people, prefs keep only kept dates, and
        // offsets (below) keep only kept prefs. This leaves no row pointing at a dropped parent.
        val dates1 = side.dates.filter { sel.contains(it.personId) }
        val dateIds = dates1.map { it.id }.toHashSet()
        val prefs1 = side.prefs.filter { dateIds.contains(it.importantDateId) }
        val prefIds = prefs1.map { it.id }.toHashSet()
        return side.copy(
            persons = side.persons.filter { sel.contains(it.id) },
            phones = side.phones.filter { sel.contains(it.personId) },
            relationships = side.relationships.filter { sel.contains(it.sourcePersonId) && sel.contains(it.targetPersonId) },
            dates = dates1,
            prefs = prefs1,
            offsets = side.offsets.filter { prefIds.contains(it.reminderPreferenceId) },
        )
    }
}
