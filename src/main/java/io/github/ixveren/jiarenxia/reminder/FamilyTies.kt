/*
 * Walks the relationship rows outward from one person. PARENT rows are read as source parent and
 * target child, while SPOUSE and SIBLING rows count from either end. The helpers return person
 * ids, and the two public functions combine them into the direct-relative set and a generation
 * map.
 */
package io.github.ixveren.jiarenxia.reminder

import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType

/** Ties read straight off the relationship rows, as seen from one person. */
object FamilyTies {
    fun parentsOf(id: String, rels: List<Relationship>): List<String> =
        rels.filter { it.type == RelationshipType.PARENT && it.targetPersonId == id }.map { it.sourcePersonId }

    private fun childrenOf(id: String, rels: List<Relationship>): List<String> =
        rels.filter { it.type == RelationshipType.PARENT && it.sourcePersonId == id }.map { it.targetPersonId }

    /**
     * Matches a row of type in either direction and returns the id at its other end.
     */
    private fun others(id: String, type: RelationshipType, rels: List<Relationship>): List<String> =
        rels.filter { it.type == type && (it.sourcePersonId == id || it.targetPersonId == id) }
            .map { if (it.sourcePersonId == id) it.targetPersonId else it.sourcePersonId }

    /** 直系亲属: parents and grandparents, children and grandchildren, and the spouse. */
    fun directRelatives(selfId: String, rels: List<Relationship>): Set<String> {
        val parents = parentsOf(selfId, rels)
        val children = childrenOf(selfId, rels)
        // toSet merges anyone reached by more than one path into a single entry.
        return (parents + parents.flatMap { parentsOf(it, rels) } + children + children.flatMap { childrenOf(it, rels) } +
            others(selfId, RelationshipType.SPOUSE, rels)).toSet()
    }

    /** Each connected person's generation from [selfId]: +1 for parents, -1 for children, 0 for spouses and siblings. */
    fun generations(selfId: String, rels: List<Relationship>): Map<String, Int> {
        val gen = mutableMapOf(selfId to 0)
        val queue = ArrayDeque(listOf(selfId))
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            val g = gen.getValue(id)
            val next = parentsOf(id, rels).map { it to g + 1 } + childrenOf(id, rels).map { it to g - 1 } +
                (others(id, RelationshipType.SPOUSE, rels) + others(id, RelationshipType.SIBLING, rels)).map { it to g }
            // Only the first generation found for a person is kept, which also stops cycles such
            // as spouse links that lead back. Walking breadth-first, a parent's sibling gets 1 and
            // that sibling's child gets 0.
            for ((other, og) in next) if (other !in gen) { gen[other] = og; queue.addLast(other) }
        }
        return gen
    }
}
