package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import io.github.ixveren.jiarenxia.data.backup.BackupJson
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.RestorePlan
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class TapViewModel(
    private val backup: BackupManager,
    private val db: AppDatabase,
) : ViewModel() {

    private val _ui = MutableStateFlow(TapUiState())

    private var myId: String? = null

    // ── 关系数据流 ──────────────────────────────────────

    private var relLocalSide: FamilyMerge.Side? = null
    private var relRemoteAnchor: FamilyMerge.RemoteAnchor? = null
    private var relRemotePlan: RestorePlan? = null
    private var relRemoteSelfId: String? = null
    /** remoteId → 本机 localId：由别名表与对方记录的来源推出的已识别映射。 */
    private var relKnownMap: Map<String, String>? = null
    /** 对方“我” → 本机人的锚点。 */
    private var relPeerAnchor: Map<String, String>? = null
    private val relManual = LinkedHashMap<String, String>()
    private val relApproved = LinkedHashSet<String>()
    private val relTakeRemote = LinkedHashSet<FamilyMerge.ConflictKey>()

    /** 解析对方备份，建立两侧对照，并切到挑选或认人阶段。 */
    private suspend fun enterRelatives(deflated: ByteArray) {
        // Without a local self id nothing is parsed and the stage is left unchanged.
        val mid = myId ?: return
        try {
            val zip = backup.inflatePayload(deflated)
            val plan = BackupJson.parsePlan(zip)
            // sharedBy wins over the isSelf flag; if neither yields a person, error() lands in the
            // ERROR stage below.
            val peerSelf = plan.sharedBy ?: plan.persons.firstOrNull { it.isSelf }?.id
                ?: error("对方资料里没有“我”")
            val peerSelfPerson = plan.persons.firstOrNull { it.id == peerSelf }
                ?: error("对方资料里没有“我”")
            relRemotePlan = plan
            relRemoteSelfId = peerSelf
            relPeerAnchor = emptyMap(); relRemoteAnchor = null
            // Reset per backup so picks from an earlier session never carry over.
            relManual.clear(); relApproved.clear(); relTakeRemote.clear()

            // 已知映射：本机别名表 + 对方记录的来源（性别一致才算）。
            val local = backup.localFamilySide()
            relLocalSide = local
            val localById = local.persons.associateBy { it.id }
            val seed = HashMap<String, String>()
            db.personAliasDao().getAll().forEach { a ->
                if (localById.containsKey(a.localPersonId)) seed[a.remotePersonId] = a.localPersonId
            }
            plan.personOrigins.forEach { (remoteId, originMine) ->
                val local = localById[originMine] ?: return@forEach
                val r = plan.persons.firstOrNull { it.id == remoteId }
                // Alias-table entries take precedence; an origin only fills a remoteId the aliases
                // left unmapped, and only when both sides share a gender.
                if (r != null && r.gender == local.gender && remoteId !in seed) seed[remoteId] = originMine
            }
            relKnownMap = seed

            // 名单构建放到 Default 调度器。
            val (peerItems, lPair) = withContext(Dispatchers.Default) {
                tapLists(plan, this@TapViewModel, local, mid)
            }
            val (lItems, lGenders) = lPair
            // 锚点：先用已知映射，再试同 id；性别须一致。
            var autoAnchor = seed[peerSelf]
            // A known mapping with a mismatched gender is discarded, then the same-id fallback is
            // tried under the same gender rule.
            if (autoAnchor != null && localById[autoAnchor]?.gender != peerSelfPerson.gender) autoAnchor = null
            if (autoAnchor == null && localById[peerSelf]?.gender == peerSelfPerson.gender) autoAnchor = peerSelf

            _ui.update { s -> s.copy(relPeerName = peerSelfPerson.name, relPeerSelfId = peerSelf,
                relPeerSelfGender = peerSelfPerson.gender,
                relPeerPersons = peerItems, relPeerRemoteIds = plan.persons.mapTo(HashSet()) { it.id },
                relLocalPersons = lItems, relLocalGenders = lGenders,
                relLocalMyId = mid,
                relCrosswalk = null) }
            if (autoAnchor != null) {
                // 有锚点 → 直接进入挑选。
                relPeerAnchor = mapOf(peerSelf to autoAnchor)
                _ui.update { it.copy(stage = TapUiState.Stage.REL_PICK) }
            } else {
                // 无锚点 → 认人。
                _ui.update { it.copy(stage = TapUiState.Stage.REL_IDENTIFY) }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine actually stops; otherwise the generic
            // catch below would turn it into a parse error.
            throw e
        } catch (_: Exception) {
            // Every failure, including a missing peer self, shows this one message.
            _ui.update { s -> s.copy(stage = TapUiState.Stage.ERROR, error = "对方资料无法解析") }
        }
    }

}
