package io.github.ixveren.jiarenxia.domain

import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.data.FamilyRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** One person as the family pages show it: the title is as seen from "我". */
data class PersonOverview(val person: Person, val displayTitle: String)

/** The whole family as seen from "我"; [self] is null until "我" exists. */
data class FamilyOverview(
    val self: PersonOverview?,
    val members: List<PersonOverview>,
    val relationships: List<Relationship> = emptyList(),
) {
    val byId: Map<String, PersonOverview> = members.associateBy { it.person.id }
}

class ObserveFamilyOverview @Inject constructor(
    private val repository: FamilyRepository,
    private val engine: KinshipEngine,
) {
    operator fun invoke(): Flow<FamilyOverview> = repository.observeFamilyGraph().map { graph ->
        val titles = graph.persons.firstOrNull { it.isSelf }?.let { engine.resolveAll(graph, it.id) }.orEmpty()
        val members = graph.persons.map { p -> PersonOverview(p, titles[p.id]?.displayTitle.orEmpty()) }
        FamilyOverview(self = members.firstOrNull { it.person.isSelf }, members = members, graph.relationships)
    }
}
