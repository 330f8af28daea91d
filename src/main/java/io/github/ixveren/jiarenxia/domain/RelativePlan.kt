package io.github.ixveren.jiarenxia.domain

import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType

/** How a sibling role is meant: a real sibling, a 堂/表 cousin, or only a title. */
enum class SiblingLineage { REAL, COUSIN, TITLE_ONLY }

/** Which parents two real siblings share. */
enum class SharedParents(val label: String, val fatherSide: Boolean, val motherSide: Boolean) {
    BOTH("同父同母", true, true),
    FATHER("同父异母", true, false),
    MOTHER("同母异父", false, true),
    UNKNOWN("不确定", false, false),
}

/** Roles between two people: their labels and the relationship rows that record them. */
object RelativePlan {
    val SIBLING_ROLES = setOf(
        RelationRole.ELDER_BROTHER, RelationRole.YOUNGER_BROTHER, RelationRole.ELDER_SISTER, RelationRole.YOUNGER_SISTER,
    )

    /** The role's title; when the anchor is one of my parents ([anchorAsParent]), as I call that person (伯伯, 奶奶…). */
    fun roleLabel(role: RelationRole, anchorAsParent: Gender?): String {
        val parent = when (anchorAsParent) { Gender.MALE -> "F"; Gender.FEMALE -> "M"; null -> "" }
        return KinshipEngine.titleOf(parent + role.step) ?: KinshipEngine.titleOf(role.step.toString())!!
    }

    /** The rows that make [otherId] the [role] of [anchorId]. */
    fun rows(role: RelationRole, anchorId: String, otherId: String): List<Relationship> {
        fun row(source: String, target: String, type: RelationshipType) =
            listOf(Relationship(sourcePersonId = source, targetPersonId = target, type = type))
        return when (role) {
            RelationRole.FATHER, RelationRole.MOTHER -> row(otherId, anchorId, RelationshipType.PARENT)
            RelationRole.SON, RelationRole.DAUGHTER -> row(anchorId, otherId, RelationshipType.PARENT)
            RelationRole.HUSBAND, RelationRole.WIFE -> row(anchorId, otherId, RelationshipType.SPOUSE)
            RelationRole.ELDER_BROTHER, RelationRole.ELDER_SISTER -> row(otherId, anchorId, RelationshipType.SIBLING)
            RelationRole.YOUNGER_BROTHER, RelationRole.YOUNGER_SISTER -> row(anchorId, otherId, RelationshipType.SIBLING)
        }
    }
}
