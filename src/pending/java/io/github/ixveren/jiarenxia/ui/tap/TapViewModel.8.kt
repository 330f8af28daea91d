package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.core.kinship.KinshipKind
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.domain.PersonPickItem
import io.github.ixveren.jiarenxia.domain.ShareImport
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class TapViewModel(
    private val engine: KinshipEngine,
    private val lunar: LunarCalendar,
) : ViewModel() {
    private var myId: String? = null

    private val _ui = MutableStateFlow(TapUiState())

    private var relLocalSide: FamilyMerge.Side? = null
    private var relKnownMap: Map<String, String> = emptyMap()
    // 用户手动指定的人物对应(id→本地人物 id)。
    private val relManual = linkedMapOf<String, String>()
    // === 关系推断合并 ===

    private suspend fun recomputeRelMerge() {
        // Returns without touching the UI state when the local side, the remote side or myId is
        // missing, so isMerging stays as it was.
        val local = relLocalSide ?: return
        val remote = relRemoteSide() ?: return
        val mid = myId ?: return
        _ui.update { it.copy(isMerging = true) }
        try {
            // 在后台线程计算合并结果
            val res = withContext(Dispatchers.Default) { relMergeResult(local, remote, mid) }
            when (res) {
                is FamilyMerge.Result.Reject -> _ui.update {
                    it.copy(
                        isMerging = false,
                        stage = TapUiState.Stage.REL_IDENTIFY,
                        rejectReason = res.reason,
                        relPlan = null,
                    )
                }
                is FamilyMerge.Result.Ok -> {
                    val titles =
                        withContext(Dispatchers.Default) { relNewPersonTitles(local, res.plan, mid) }
                    _ui.update {
                        it.copy(
                            isMerging = false,
                            stage = TapUiState.Stage.REL_PREVIEW,
                            rejectReason = null,
                            relPlan = res.plan,
                            relNewTitles = titles,
                            // 手动指定的对应：id→本地人物名字(找不到则为空串)
                            relManualNames = relManual.mapValues { (_, localId) ->
                                local.persons.firstOrNull { p -> p.id == localId }?.name ?: ""
                            },
                            // 需确认的对应数：既非同一 id，也不同于已知对应
                            relRemapCount = res.plan.mapping.count { (k, v) -> k != v && relKnownMap[k] != v },
                        )
                    }
                }
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            _ui.update { it.copy(isMerging = false, rejectReason = "合并失败，请重试") }
        }
    }
    // 计算合并后新增人物相对本人的称谓(id→称谓，已故者加注)。
    private suspend fun relNewPersonTitles(
        local: FamilyMerge.Side, plan: FamilyMerge.Plan, mid: String,
    ): Map<String, String> {
        if (plan.newPersons.isEmpty()) return emptyMap()
        // Titles are resolved on the merged graph, because new persons may only be reachable from
        // mid through the new relationships.
        val merged = ShareImport.graphOf(
            local.persons + plan.newPersons, local.relationships + plan.newRelationships,
            local.dates + plan.newDates, lunar)
        val titles = engine.resolveAll(merged, mid)
        return plan.newPersons.associate { p ->
            val t = titles[p.id]?.takeIf { it.kind != KinshipKind.UNRELATED }?.standardTitle ?: "暂无称谓"
            p.id to (t + if (p.livingStatus == LivingStatus.DECEASED) "（已故）" else "")
        }
    }

    /** 给本地一侧人物生成选人下拉项('名字（称谓 · 已故）'，本人标'我')，并返回 id→性别。 */
    fun localPickItems(
        side: FamilyMerge.Side, selfId: String,
    ): Pair<List<PersonPickItem>, Map<String, Gender>> {
        val g = ShareImport.graphOf(side.persons, side.relationships, side.dates, lunar)
        val titles = engine.resolveAll(g, selfId)
        // 本地图 id→性别
        val genderById = side.persons.associate { it.id to it.gender }
        val items = side.persons.map { p ->
            val t = titles[p.id]
            val tag = listOfNotNull(
                if (p.id == selfId) "我" else t?.takeIf { it.kind != KinshipKind.UNRELATED }?.displayTitle,
                if (p.livingStatus == LivingStatus.DECEASED) "已故" else null,
            ).joinToString(" · ")
            // When neither tag part applies, the label is just the name, with no empty brackets.
            PersonPickItem(p.id, p.name, p.name + if (tag.isNotEmpty()) "（$tag）" else "")
        }
        return items to genderById
    }

}
