/*
 * Holds every value the tap page shows as one immutable snapshot; the view model publishes a new
 * copy on each change, and TapScreen reads it whole. Fields are grouped by this phone, the current
 * tap, the peer, messages, confirmation, update preview, ceremony and the relatives flow. stage
 * decides which groups the page draws. startAt is on the clock both phones share, and
 * clockOffsetMs converts it to this phone's clock. candidatesSelected holds remote ids, and a
 * non-null scopeWarn or relPickWarn asks the user to confirm an unconnected selection.
 */
package io.github.ixveren.jiarenxia.ui.tap

import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.domain.PersonPickItem
import io.github.ixveren.jiarenxia.domain.ceremony.WeddingWords
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.ui.graph.GraphBranch

/** 碰一碰页面的全部状态；每个值只有一个名字。 */
data class TapUiState(
    val stage: Stage = Stage.CHECKING,
    val nfcGranted: Boolean = false,
    val nfcOn: Boolean = false,
    // 本机
    val isReader: Boolean = false,
    val roleChosen: Boolean = false,
    val roleReady: Boolean = false,
    val roleManual: Boolean = false,
    val isMale: Boolean = false,
    val selfName: String = "",
    val selfFamilyCount: Int = 0,
    val selfSpouseName: String? = null,
    val paired: Boolean = false,
    // 这次碰一碰
    val tapKind: Byte = 0,
    val sessionMode: SessionMode = SessionMode.NONE,
    val rehearsal: Boolean = false,
    val sessionRehearsal: Boolean = false,
    val wantUpdate: Boolean = false,
    val clockOffsetMs: Long = 0L,
    // 对方
    val peerName: String = "",
    val familyCount: Int = 0,
    val peerSpouseName: String? = null,
    val theirWords: Pair<String, String> = WeddingWords.DEFAULT,
    // 提示
    val error: String? = null,
    val notice: String? = null,
    val transientHint: String? = null,
    val confirmed: Boolean = false,
    // 确认
    val confirm: Confirm = Confirm.NONE,
    val confirmSpouseName: String? = null,
    val pairingsDiffer: Boolean = false,
    val candidates: List<SpouseMerge.Candidate> = emptyList(),
    val candidatesSelected: Set<String> = emptySet(),
    val candidateIds: Set<String> = emptySet(),
    val approvedIds: Set<String> = emptySet(),
    // 更新预览
    val updatePlanNewPersons: Int = 0,
    val updatePlanNewRelationships: Int = 0,
    val updatePlanNewPhones: Int = 0,
    val updatePlanNewDates: Int = 0,
    val updatePlanMapped: Int = 0,
    val updatePlanConflicts: List<String> = emptyList(),
    // 纪念与仪式
    val memorialLine: String = "",
    val memorialAnniversary: Boolean = false,
    val memorialHint: String? = null,
    val startAt: Long? = null,
    val halvesSwapped: Boolean = false,
    val familyLabels: List<FamilyLabel> = emptyList(),
    val familyLabelsExtra: Int = 0,
    // 互加亲人：范围
    val scopeItems: List<PersonPickItem> = emptyList(),
    val scopeSelected: Set<String> = emptySet(),
    val scopeAvailBranches: List<GraphBranch> = emptyList(),
    val presetBranch: GraphBranch = GraphBranch.ALL,
    val scopeWarn: Collection<String>? = null,
    // 互加亲人：认人、挑选、预览
    val relPeerName: String = "",
    val relPeerSelfId: String = "",
    val relPeerSelfGender: Gender = Gender.MALE,
    val relPeerPersons: List<PersonPickItem> = emptyList(),
    val relPeerRemoteIds: Set<String> = emptySet(),
    val relLocalPersons: List<PersonPickItem> = emptyList(),
    val relLocalGenders: Map<String, Gender> = emptyMap(),
    val relLocalMyId: String = "",
    val relCrosswalk: Map<String, String>? = null,
    val relPickSelected: Set<String> = emptySet(),
    val relPickWarn: Collection<String>? = null,
    val isMerging: Boolean = false,
    val rejectReason: String? = null,
    val relPlan: FamilyMerge.Plan? = null,
    val relNewTitles: Map<String, String> = emptyMap(),
    val relManualNames: Map<String, String> = emptyMap(),
    val relRemapCount: Int = 0,
    val relBusy: Boolean = false,
    val relNewAliases: Int = 0,
    val relResult: String? = null,
    val relError: String? = null,
    val relNotice: String? = null,
) {
    // TapScreen's when covers every value. SHOW, and REL_PREVIEW once a plan exists, take the
    // whole screen, while NO_NFC and NFC_OFF keep NFC listening off.
    enum class Stage {
        CHECKING, NO_NFC, NFC_OFF, CHOOSE_ROLE, REL_SCOPE, WAITING, EXCHANGING, CONFIRMING, UPDATE_PREVIEW,
        SHOW, ERROR, REL_IDENTIFY, REL_PICK, REL_PREVIEW, REL_DONE,
    }

    // Of these modes, only MEMORIAL lets the memorial line and hint reach the ceremony screen.
    enum class SessionMode { NONE, FIRST_MERGE, UPDATE, REHEARSAL, RELATIVES, MEMORIAL }

    // SPOUSE_CANDIDATE and PAIR_MISMATCH each ask their own question; NONE and FAMILY_CANDIDATES
    // both show the candidate list.
    enum class Confirm { NONE, SPOUSE_CANDIDATE, PAIR_MISMATCH, FAMILY_CANDIDATES }

    /** 仪式上显示的一位家人：称谓与名字。 */
    data class FamilyLabel(val title: String, val name: String)
}
