/*
 * Names the family-graph views and finds the person each view starts from, using only the
 * overview's relationships. root locates "我", then the first PARENT link of the needed gender, or
 * the first SPOUSE link touching "我". available keeps ALL plus every branch whose root lookup
 * succeeds, in enum order.
 */
package io.github.ixveren.jiarenxia.ui.graph

import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.domain.FamilyOverview

/** The family views: the whole family, or one side of it starting from [GraphBranches.root]. */
enum class GraphBranch(val label: String) {
    ALL("我的家庭"), FATHER("父系"), MOTHER("母系"), SPOUSE("配偶系"),
    SPOUSE_FATHER("配偶父系"), SPOUSE_MOTHER("配偶母系"),
}

object GraphBranches {
    /** [GraphBranch.ALL] and every branch whose root person is recorded. */
    fun available(ov: FamilyOverview): List<GraphBranch> =
        GraphBranch.entries.filter { it == GraphBranch.ALL || root(ov, it) != null }

    /** The person a branch starts from: 父亲、母亲、配偶、配偶的父亲或母亲. */
    fun root(ov: FamilyOverview, branch: GraphBranch): String? {
        // Without a self person every branch has no root, and available then still offers ALL.
        val self = ov.self?.person?.id ?: return null
        // A PARENT link points from parent (source) to child (target). The parent's gender is read
        // through byId, so a source missing there never matches. A null of matches no link, which
        // leaves the spouse-side branches without a root when there is no spouse.
        fun parent(of: String?, gender: Gender) = ov.relationships.firstOrNull {
            it.type == RelationshipType.PARENT && it.targetPersonId == of && ov.byId[it.sourcePersonId]?.person?.gender == gender
        }?.sourcePersonId
        // Only the first SPOUSE link involving "我" counts, and "我" may be on either side of it.
        val spouse = ov.relationships.firstOrNull {
            it.type == RelationshipType.SPOUSE && (it.sourcePersonId == self || it.targetPersonId == self)
        }?.let { if (it.sourcePersonId == self) it.targetPersonId else it.sourcePersonId }
        // ALL starts from "我" itself; each other branch is one parent lookup, from "我" or from the
        // spouse.
        return when (branch) {
            GraphBranch.ALL -> self
            GraphBranch.FATHER -> parent(self, Gender.MALE)
            GraphBranch.MOTHER -> parent(self, Gender.FEMALE)
            GraphBranch.SPOUSE -> spouse
            GraphBranch.SPOUSE_FATHER -> parent(spouse, Gender.MALE)
            GraphBranch.SPOUSE_MOTHER -> parent(spouse, Gender.FEMALE)
        }
    }
}
