package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixveren.jiarenxia.domain.FamilyOverview
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.PersonPickList
import io.github.ixveren.jiarenxia.domain.merge.SpousePairing
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.ui.graph.GraphBranch
import io.github.ixveren.jiarenxia.ui.graph.GraphBranches
import io.github.ixveren.jiarenxia.ui.share.ShareScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 碰一碰结为夫妻的 ViewModel。
 */
class TapViewModel(
    private val observeOverview: ObserveFamilyOverview
) : ViewModel() {

    private val _ui = MutableStateFlow(TapUiState())

    /** 最新一次观察到的 overview；为空时从 [observeOverview] 取第一份。 */
    private var latestOverview: FamilyOverview? = null

    private var myId: String? = null
    private var pairing: SpousePairing? = null

    @Volatile private var wireStatus: Byte = 0

    /** 确认后的加亲范围（含自己）；null 表示尚未确认。 */
    @Volatile private var relScope: Set<String>? = null

    private fun isOkCode(s: Byte) =
        s == 1.toByte() || s == 2.toByte()

    /**
     * Both codes must be 1 or 2. Outside update mode both must be 2: own 2 with peer 1 passes only
     * when updateMode is true.
     */
    private fun exchangeOk(own: Byte, peer: Byte, updateMode: Boolean): Boolean {
        if (!isOkCode(own) || !isOkCode(peer)) return false
        return updateMode || (own == 2.toByte() && peer == 2.toByte())
    }

    /**
     * Only peer status 4 carries a reject code. Any other ending status reads as a cancel.
     */
    private fun peerEndNotice(peer: Byte, code: Byte): String = when {
        peer == 4.toByte() -> peerRejectNotice(code)
        else -> "对方取消了"
    }

    /**
     * Only the in-progress stages fall back to WAITING, so a late end signal cannot overwrite
     * ERROR or any later stage.
     */
    private fun backToWaiting(notice: String?) {
        wireStatus = 0
        _ui.update {
            if (it.stage == TapUiState.Stage.WAITING || it.stage == TapUiState.Stage.EXCHANGING ||
                it.stage == TapUiState.Stage.CONFIRMING || it.stage == TapUiState.Stage.UPDATE_PREVIEW
            ) {
                it.copy(stage = TapUiState.Stage.WAITING, mergeNotice = notice, confirmed = false)
            } else {
                it
            }
        }
    }

    private fun toError(msg: String) {
        wireStatus = 0
        _ui.update {
            it.copy(
                stage = TapUiState.Stage.ERROR,
                errorMsg = msg
            )
        }
    }

    /**
     * A peer gender of 0 is accepted only when this side is not male.
     */
    private fun rejectReason(h: TapProtocol.Hello): String? {
        val myPairing = pairing
        // 已配对的同一对只校验性别
        if (myPairing != null && h.pairingId?.let { TapProtocol.toHex(it) } == myPairing.pairingId)
            return if ((h.gender.toInt() == 0) != _ui.value.isMale) null else "碰一碰结为夫妻需要一男一女"
        val akGenderOk = h.gender.toInt() == 0
        val imMale = _ui.value.isMale
        if (akGenderOk == imMale) return "碰一碰结为夫妻需要一男一女"
        if (_ui.value.selfSpouseName != null && _ui.value.selfSpouseName != h.name)
            return "你已录入配偶${_ui.value.selfSpouseName}，只能与${_ui.value.selfSpouseName}碰一碰"
        if (h.spouseName != null && h.spouseName != _ui.value.selfName)
            return "对方已录入配偶${h.spouseName}"
        return null
    }

    /**
     * Checks in the same order as rejectReason, minus the pairing shortcut, so codes 1 to 3 match
     * the reasons given. Returns 4 when none of these checks fail.
     */
    private fun rejectCode(h: TapProtocol.Hello): Byte {
        val akGenderOk = h.gender.toInt() == 0
        val imMale = _ui.value.isMale
        if (akGenderOk == imMale) return 1
        if (_ui.value.selfSpouseName != null && _ui.value.selfSpouseName != h.name) return 2
        if (h.spouseName != null && h.spouseName != _ui.value.selfName) return 3
        return 4
    }

    private fun peerRejectNotice(code: Byte): String = when (code.toInt()) {
        1 -> "对方拒绝了：碰一碰结为夫妻需要一男一女"
        2 -> "对方拒绝了：对方家人里已录入别的配偶"
        3 -> "对方拒绝了：对方说你已录入别的配偶"
        4 -> "对方说：你不是对方已录入的配偶"
        5 -> "配对信息不一致，请确认是配偶本人的手机"
        6 -> "对方拒绝了：对方选的是「互加亲人」。新版只保留结为夫妻，请两部手机都进入「碰一碰结为夫妻」。"
        else -> "对方拒绝了这次碰一碰"
    }

    fun chooseKind(kind: Byte) {
        _ui.update { it.copy(mergeNotice = null, kind = kind) }
        // Only kind 1 needs a relative scope, so only it loads the pick list.
        if (kind == 1.toByte()) {
            prepareScope()
        }
        refreshStage()
    }

    private fun prepareScope() {
        viewModelScope.launch {
            // If there is no cached overview and the first observed one is null, the scope stays
            // empty.
            val ov = latestOverview ?: (observeOverview().first() ?: return@launch)
            _ui.update {
                // An existing list is kept, so choosing the kind again does not discard the user's
                // picks.
                if (it.scopeItems.isNotEmpty()) return@update it
                val branches = GraphBranches.available(ov)
                val preset = GraphBranch.ALL
                // 首次进入时按全部分支预选
                val preselect = ShareScope.preset(ov, preset)
                it.copy(scopeItems = PersonPickList.build(ov), scopeSelected = preselect,
                    scopeAvailBranches = branches, presetBranch = preset)
            }
        }
    }

    fun toggleScopePerson(id: String) {
        val mid = myId ?: return
        // Your own id cannot be deselected. It is always added back when the scope is confirmed.
        if (id == mid) return
        _ui.update {
            if (it.stage != TapUiState.Stage.REL_SCOPE) return@update it
            val next = if (id in it.scopeSelected) it.scopeSelected - id else it.scopeSelected + id
            it.copy(scopeSelected = next, scopeWarn = null)
        }
    }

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

    fun confirmScope() {
        val st = _ui.value
        if (st.stage != TapUiState.Stage.REL_SCOPE) return
        val mid = myId ?: return
        viewModelScope.launch {
            // Uses the selection captured when confirm was called, not any later edits.
            relScope = st.scopeSelected + mid
            refreshStage()
        }
    }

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

    fun backToRole() {
        // Clearing the scope forces it to be confirmed again after a new role is chosen.
        relScope = null
        _ui.update { it.copy(roleChosen = false, mergeNotice = null, scopeWarn = null) }
        refreshStage()
    }
}
