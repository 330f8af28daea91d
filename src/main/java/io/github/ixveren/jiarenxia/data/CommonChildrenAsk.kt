package io.github.ixveren.jiarenxia.data

import io.github.ixveren.jiarenxia.core.model.Person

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
}
