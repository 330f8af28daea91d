package io.github.ixveren.jiarenxia.ui.share

import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.domain.FamilyOverview
import io.github.ixveren.jiarenxia.ui.graph.GraphBranch
import io.github.ixveren.jiarenxia.ui.graph.GraphBranches

/** Whom to share: the people of a branch, and who would be cut off from the sharer. */
object ShareScope {
    /**
     * The people of [branch], "我" not included: the root and everyone reached from it without passing
     * "我", the root's own spouse or its children (they belong to the other side or to "我"'s family).
     * A spouse-side branch also takes the spouse, who joins it to "我".
     */
    fun preset(ov: FamilyOverview, branch: GraphBranch): Set<String> {
        val self = ov.self?.person?.id
        if (branch == GraphBranch.ALL) return ov.members.map { it.person.id }.toSet() - setOfNotNull(self)
        val root = GraphBranches.root(ov, branch) ?: return emptySet()
        val via = GraphBranches.root(ov, GraphBranch.SPOUSE)
            .takeIf { branch == GraphBranch.SPOUSE_FATHER || branch == GraphBranch.SPOUSE_MOTHER }
        val seen = linkedSetOf(root)
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            ov.relationships.forEach { r ->
                val next = when (id) {
                    r.sourcePersonId -> r.targetPersonId.takeIf { id != root || r.type == RelationshipType.SIBLING }
                    r.targetPersonId -> r.sourcePersonId.takeIf { id != root || r.type != RelationshipType.SPOUSE }
                    else -> null
                }
                if (next != null && next != self && next != via && seen.add(next)) queue += next
            }
        }
        return seen + setOfNotNull(via)
    }

    /** The [selected] people not joined to [selfId] through relations among the selected; empty when all are. */
    fun disconnected(selected: Set<String>, relPairs: List<Pair<String, String>>, selfId: String): Collection<String> {
        val reached = mutableSetOf(selfId)
        var grew = true
        while (grew) {
            grew = relPairs.any { (a, b) ->
                a in selected && b in selected && ((a in reached && reached.add(b)) || (b in reached && reached.add(a)))
            }
        }
        return selected - reached
    }
}
