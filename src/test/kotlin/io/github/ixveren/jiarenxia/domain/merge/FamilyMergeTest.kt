/*
 * Exercises FamilyMerge.plan on two families of four. The remote side has 张伟, parents 张国 and 王芳
 * and grandfather 张山. The local side has parents with the same names, but the grandfather is 张三山
 * and the mother's birthday falls in April instead of March. plan returns either Result.Ok with a
 * plan or Result.Reject. The tests call it again with the approved ids, takeRemote keys, known id
 * pairs or an anchor, and compare the new plans, instead of editing an earlier plan.
 */
package io.github.ixveren.jiarenxia.domain.merge

import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge.ConflictKey
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge.Result
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge.Side
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FamilyMergeTest {
    private val m = Gender.MALE
    private val f = Gender.FEMALE
    private fun p(id: String, name: String, g: Gender) = Person(id, name, g)
    private fun rel(a: String, b: String, t: RelationshipType = RelationshipType.PARENT) =
        Relationship(sourcePersonId = a, targetPersonId = b, type = t)
    private fun birthday(id: String, pid: String, month: Int) =
        ImportantDate(id, pid, ImportantDateType.BIRTHDAY, 1950, month, 1)

    // 对方：我(a) 的父母 张国(af)、王芳(am)，爷爷 张山(ag)。
    private val remote = Side(
        listOf(p("a", "张伟", m), p("af", "张国", m), p("am", "王芳", f), p("ag", "张山", m)),
        emptyList(),
        listOf(rel("af", "a"), rel("am", "a"), rel("af", "am", RelationshipType.SPOUSE), rel("ag", "af")),
        listOf(birthday("d1", "am", 3), birthday("d2", "ag", 7)),
        listOf(ReminderPreference("p2", "d2")),
        listOf(ReminderOffset("o2", "p2", 3)),
    )

    // 本机：我(b) 的父母同名，爷爷记作 张三山，母亲生日不同。
    private val local = Side(
        listOf(p("b", "张丽", f), p("bf", "张国", m), p("bm", "王芳", f), p("bg", "张三山", m)),
        emptyList(),
        listOf(rel("bf", "b"), rel("bm", "b"), rel("bf", "bm", RelationshipType.SPOUSE), rel("bg", "bf")),
        listOf(birthday("e1", "bm", 4)),
        emptyList(),
        emptyList(),
    )

    /**
     * Casts straight to Ok, so a Reject fails the test with a ClassCastException.
     */
    private fun ok(r: Result) = (r as Result.Ok).plan

    @Test
    fun sameNamesAreAskedAndTickedOnesMergeAlongTheirRelations() {
        // With nothing approved, only the remote parents whose names match are offered as
        // candidates. idMap stays empty.
        val asked = ok(FamilyMerge.plan(local, remote))
        assertEquals(setOf("af", "am"), asked.candidates.map { it.remoteId }.toSet())
        assertTrue(asked.idMap.isEmpty())
        // 不勾选时父母都是新人，双亲之间的关系照旧加上。
        assertEquals(4, asked.newPersons.size)

        // Approving af and am maps them onto bf and bm. Following the father's PARENT row then
        // offers ag as a candidate for bg, even though the names differ.
        val plan = ok(FamilyMerge.plan(local, remote, approved = setOf("af", "am")))
        assertEquals(mapOf("af" to "bf", "am" to "bm"), plan.idMap)
        // 顺着父亲找到爷爷：名字不同，不合并会成为第二位父亲。
        val grandpa = plan.candidates.single { it.remoteId == "ag" }
        assertEquals("bg", grandpa.localId)
        assertTrue(grandpa.nameDiffers && grandpa.conflictIfDeclined)
        // Only a and ag stay new. The parent rows to a are rewritten to the local ids. The
        // parents' spouse row is not added again, and ag→af turns into a relation conflict.
        assertEquals(listOf("a", "ag"), plan.newPersons.map { it.id })
        assertEquals(setOf("bf" to "a", "bm" to "a"), plan.newRelationships.map { it.sourcePersonId to it.targetPersonId }.toSet())
        assertEquals(listOf("张山与张国" to "张国已有父亲张三山"), plan.relationConflicts.map { it.desc to it.reason })
        // 爷爷的生日随新人带来，提醒跟着日期。
        assertEquals(listOf("ag"), plan.newDates.map { it.personId })
        // The copied date, preference and offset are re-linked: the preference points at the new
        // date's id, and the offset at the new preference's id.
        assertEquals(plan.newDates.single().id, plan.newPrefs.single().importantDateId)
        assertEquals(plan.newPrefs.single().id, plan.newOffsets.single().reminderPreferenceId)

        // The mother's differing birthday becomes a single conflict, keyed by the remote id and
        // the type name, with the local value first. Nothing is updated until takeRemote names
        // that key.
        val mother = plan.conflicts.single()
        assertEquals(ConflictKey("am", ImportantDateType.BIRTHDAY.name), mother.key)
        assertEquals("1950年4月1日" to "1950年3月1日", mother.localValue to mother.remoteValue)
        assertTrue(plan.dateUpdates.isEmpty())

        // With ag approved and both remote values taken, only a stays new and the relation
        // conflict is gone. The local date gets month 3, bg is renamed 张山, and every conflict
        // reports takeRemote.
        val taken = ok(FamilyMerge.plan(local, remote, approved = setOf("af", "am", "ag"), takeRemote = setOf(mother.key, ConflictKey("ag", "name"))))
        assertEquals(listOf("a"), taken.newPersons.map { it.id })
        assertTrue(taken.relationConflicts.isEmpty())
        assertEquals(3, taken.dateUpdates.single().month)
        assertEquals("张山", taken.personUpdates.single { it.id == "bg" }.name)
        assertTrue(taken.conflicts.all { it.takeRemote })
    }

    @Test
    fun knownPeopleAndSameIdsNeedNoAsking() {
        // Adds a remote person who carries the local grandfather's id, bg.
        val again = remote.copy(persons = remote.persons + p("bg", "张三山", m))
        val plan = ok(FamilyMerge.plan(local, again, known = mapOf("af" to "bf", "am" to "bm", "a" to "bf")))
        // "a" → "bf" 性别相同但 bf 已被占用；bg 两边 id 相同。
        assertEquals(mapOf("af" to "bf", "am" to "bm", "bg" to "bg"), plan.idMap)
        // Ids that are already mapped are never offered as candidates again.
        assertTrue(plan.candidates.none { it.remoteId in plan.idMap })
    }

    @Test
    fun anchorJoinsAFileWithNoCommonPerson() {
        // Appending X to every remote name removes every name match, so no candidates are left.
        val stranger = remote.copy(persons = remote.persons.map { it.copy(name = it.name + "X") })
        assertTrue(ok(FamilyMerge.plan(local, stranger)).candidates.isEmpty())

        // The anchor ties remote a (male) to local b with a role. ELDER_SISTER is rejected, while
        // YOUNGER_BROTHER is accepted and adds a SIBLING row with b as its source.
        val wrong = FamilyMerge.plan(local, stranger, anchor = FamilyMerge.RemoteAnchor("a", "b", RelationRole.ELDER_SISTER))
        assertTrue(wrong is Result.Reject)
        val plan = ok(FamilyMerge.plan(local, stranger, anchor = FamilyMerge.RemoteAnchor("a", "b", RelationRole.YOUNGER_BROTHER)))
        assertTrue(plan.newRelationships.any { it.type == RelationshipType.SIBLING && it.sourcePersonId == "b" && it.targetPersonId == "a" })
    }
}
