/*
 * Finds how each person brought in by a merge relates to "我". It builds the graph from the local
 * snapshot plus the plan's new persons, relationships and dates, and resolves every title from
 * selfId. It then keeps only the new persons whose title is of RELATIVE kind, in plan order.
 */
package io.github.ixveren.jiarenxia.domain.merge

import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.core.kinship.KinshipKind
import io.github.ixveren.jiarenxia.domain.ShareImport
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar

/** 仪式上揭晓的家人：这次合并新来的人，按在“我”眼里的称谓列出。 */
object TapReveal {
    data class Label(val title: String, val name: String)

    fun labels(
        local: SpouseMerge.Snapshot,
        plan: SpouseMerge.MergePlan,
        selfId: String,
        engine: KinshipEngine,
        lunar: LunarCalendar,
    ): List<Label> {
        val graph = ShareImport.graphOf(
            local.persons + plan.newPersons, local.relationships + plan.newRelationships,
            local.dates + plan.newDates, lunar,
        )
        val titles = engine.resolveAll(graph, selfId)
        /**
         * New persons with no resolved title, or a title of another kind, are left out.
         */
        return plan.newPersons.mapNotNull { p ->
            titles[p.id]?.takeIf { it.kind == KinshipKind.RELATIVE }?.let { Label(it.displayTitle, p.name) }
        }
    }
}
