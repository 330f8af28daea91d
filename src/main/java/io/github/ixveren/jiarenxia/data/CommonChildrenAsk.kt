package io.github.ixveren.jiarenxia.data

import io.github.ixveren.jiarenxia.core.kinship.Relatives
import io.github.ixveren.jiarenxia.core.model.FamilyGraph
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType

/**
 * Asks which children two spouses A and B have in common. A candidate of side A is A's child not yet
 * B's, and the other way round. With [parentLabel] set, B is asked to be the one child's 父亲/母亲.
 */
data class CommonChildrenAsk(
    val parentLabel: String?,
    val spouseAId: String,
    val spouseAName: String,
    val spouseBId: String,
    val spouseBName: String,
    val candidates: List<Candidate>,
    val checkedIds: Set<String>,
) {
    data class Candidate(val child: Person, val childLabel: String, val ofA: Boolean)

    fun sideNameOf(c: Candidate): String = if (c.ofA) spouseAName else spouseBName

    fun toggled(childId: String) = copy(checkedIds = if (childId in checkedIds) checkedIds - childId else checkedIds + childId)

    /** Each child checked (or the only one) gets the spouse of the other side as a parent too. */
    fun rows(): List<Relationship> = candidates.filter { it.child.id in checkedIds || candidates.size == 1 }.map {
        Relationship(sourcePersonId = if (it.ofA) spouseBId else spouseAId, targetPersonId = it.child.id, type = RelationshipType.PARENT)
    }

    companion object {
        /**
         * What to ask once [otherId] is the [role] of [anchorId]: for a spouse, the children the two don't share yet;
         * for a child, whether the anchor's spouse is its other parent. Null when there is nothing to ask.
         */
        fun after(graph: FamilyGraph, role: RelationRole, anchorId: String, otherId: String): CommonChildrenAsk? {
            val rel = Relatives(graph)
            val anchor = graph.persons.first { it.id == anchorId }
            val other = graph.persons.first { it.id == otherId }
            return when (role) {
                RelationRole.HUSBAND, RelationRole.WIFE -> {
                    val candidates = rel.childrenOf(anchorId).filter { it !in rel.childrenOf(otherId) }.map { candidate(it, true) } +
                        rel.childrenOf(otherId).filter { it !in rel.childrenOf(anchorId) }.map { candidate(it, false) }
                    if (candidates.isEmpty()) return null
                    CommonChildrenAsk(null, anchorId, anchor.name, otherId, other.name, candidates, emptySet())
                }
                RelationRole.SON, RelationRole.DAUGHTER -> {
                    val spouse = rel.spousesOf(anchorId).firstOrNull { it !in rel.parentsOf(otherId) } ?: return null
                    val label = if (spouse.gender == Gender.MALE) "父亲" else "母亲"
                    CommonChildrenAsk(label, anchorId, anchor.name, spouse.id, spouse.name, listOf(candidate(other, true)), emptySet())
                }
                else -> null
            }
        }

        /** For a child's page: its one recorded parent has a spouse who isn't its parent yet. */
        fun missingParent(graph: FamilyGraph, childId: String): CommonChildrenAsk? =
            Relatives(graph).parentsOf(childId).singleOrNull()?.let { after(graph, RelationRole.SON, it.id, childId) }

        private fun candidate(child: Person, ofA: Boolean) =
            Candidate(child, if (child.gender == Gender.MALE) "儿子" else "女儿", ofA)
    }
}
