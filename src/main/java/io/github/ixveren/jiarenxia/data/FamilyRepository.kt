/*
 * Reads the family and saves persons and relationships behind an interface. The Room
 * implementation passes each call straight to FamilyDao, and it joins the person, relationship and
 * date streams into a single FamilyGraph.
 */
package io.github.ixveren.jiarenxia.data

import io.github.ixveren.jiarenxia.core.model.FamilyGraph
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.data.db.FamilyDao
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

interface FamilyRepository {
    fun observeFamilyGraph(): Flow<FamilyGraph>
    suspend fun self(): Person?
    suspend fun person(id: String): Person?
    suspend fun savePerson(person: Person)
    suspend fun addRelationship(relationship: Relationship)
}

@Singleton
class RoomFamilyRepository @Inject constructor(private val dao: FamilyDao) : FamilyRepository {
    /**
     * combine emits only after all three DAO flows have emitted once. After that, every change to
     * persons, relationships or dates emits a new FamilyGraph.
     */
    override fun observeFamilyGraph(): Flow<FamilyGraph> =
        combine(dao.observePersons(), dao.observeRelationships(), dao.observeDates(), ::FamilyGraph)

    override suspend fun self(): Person? = dao.self()
    override suspend fun person(id: String): Person? = dao.person(id)
    override suspend fun savePerson(person: Person) = dao.upsertPerson(person)
    override suspend fun addRelationship(relationship: Relationship) = dao.upsertRelationship(relationship)
}
