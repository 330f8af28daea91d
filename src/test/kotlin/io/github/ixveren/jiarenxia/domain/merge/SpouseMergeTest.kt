/*
 * Covers SpouseMerge.plan, which folds the wife's snapshot into the husband's. It takes the two
 * self ids, a mapping from earlier merges and the set of approved remote ids. Both sides hold the
 * same daughter 杨乐 under different ids. The second test feeds the first plan's output back in as
 * the merged snapshot, together with first.mapping, to show that repeating a merge adds only what
 * is new and reports what differs.
 */
package io.github.ixveren.jiarenxia.domain.merge

import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SpouseMergeTest {
    /**
     * Only the self flag is named here, and each side marks its own person with it.
     */
    private fun p(id: String, name: String, g: Gender, self: Boolean = false) = Person(id, name, g, isSelf = self)
    private fun parent(a: String, b: String) = Relationship(sourcePersonId = a, targetPersonId = b, type = RelationshipType.PARENT)
    private fun birthday(pid: String, m: Int) = ImportantDate(personId = pid, type = ImportantDateType.BIRTHDAY, year = 1960, month = m, day = 1)

    private val husband = SpouseMerge.Snapshot(
        listOf(p("h", "杨明", Gender.MALE, true), p("hf", "杨建国", Gender.MALE), p("kid", "杨乐", Gender.FEMALE)),
        listOf(parent("hf", "h"), parent("h", "kid")),
        dates = listOf(birthday("hf", 3)),
    )
    private val wife = SpouseMerge.Snapshot(
        listOf(p("w", "李雪", Gender.FEMALE, true), p("wm", "周淑芬", Gender.FEMALE), p("wkid", "杨乐", Gender.FEMALE)),
        listOf(parent("wm", "w"), parent("w", "wkid")),
        phones = listOf(PhoneNumber(personId = "wm", number = "138 0000")),
        dates = listOf(birthday("wm", 5)),
    )

    private fun ok(r: Result) = (r as Result.Ok).plan

    @Test
    fun firstMergeBringsTheOtherFamilyAndLinksTheCouple() {
        // On the first merge all three wife-side persons are new and none of them keeps isSelf. A
        // SPOUSE row h→w is added, and her mother's phone comes along with her.
        val plan = ok(SpouseMerge.plan(husband, wife, "h", "w", emptyMap(), emptySet()))
        assertEquals(listOf("w", "wm", "wkid"), plan.newPersons.map { it.id })
        assertTrue(plan.newPersons.none { it.isSelf })
        assertTrue(plan.newRelationships.any { it.type == RelationshipType.SPOUSE && it.sourcePersonId == "h" && it.targetPersonId == "w" })
        assertEquals(listOf("wm"), plan.newPhones.map { it.personId })
        // The shared child is only a candidate until approved.
        assertEquals(listOf("wkid" to false), plan.candidates.map { it.remoteId to it.blocking })

        // Once approved, wkid maps to kid and drops out of newPersons.
        val approved = ok(SpouseMerge.plan(husband, wife, "h", "w", emptyMap(), setOf("wkid")))
        assertEquals("kid", approved.mapping["wkid"])
        assertEquals(listOf("w", "wm"), approved.newPersons.map { it.id })
        // w -> kid maps onto h -> kid, which the husband already has.
        assertEquals(1, approved.newRelationships.count { it.targetPersonId == "kid" })
    }

    @Test
    fun secondTapAddsOnlyWhatIsNewAndReportsConflicts() {
        // The husband's side after applying the first plan, built by hand from its new lists in
        // the positional order persons, relationships, phones, dates.
        val first = ok(SpouseMerge.plan(husband, wife, "h", "w", emptyMap(), setOf("wkid")))
        val merged = SpouseMerge.Snapshot(
            husband.persons + first.newPersons, husband.relationships + first.newRelationships,
            first.newPhones, husband.dates + first.newDates,
        )
        // Her phone now holds me under another name, and her mother's birthday differs.
        val wife2 = wife.copy(
            persons = wife.persons + p("h", "杨小明", Gender.MALE),
            relationships = wife.relationships + Relationship(sourcePersonId = "w", targetPersonId = "h", type = RelationshipType.SPOUSE),
            dates = listOf(birthday("wm", 6)),
        )
        // Given first.mapping, nothing already merged is added again. The wife's renamed copy of h
        // and her mother's June birthday come back as conflicts, name first and then BIRTHDAY, and
        // no candidates remain.
        val plan = ok(SpouseMerge.plan(merged, wife2, "h", "w", first.mapping, emptySet()))
        assertTrue(plan.newPersons.isEmpty() && plan.newPhones.isEmpty() && plan.newRelationships.isEmpty())
        assertEquals(listOf("name", "BIRTHDAY"), plan.conflicts.map { it.field })
        assertTrue(plan.candidates.isEmpty())
    }

    @Test
    fun recordedSpousesMustBeConfirmedAndGendersDiffer() {
        // The wife's side records a husband x under a new id, with a SPOUSE row from w.
        val wife2 = wife.copy(
            persons = wife.persons + p("x", "杨小明", Gender.MALE),
            relationships = wife.relationships + Relationship(sourcePersonId = "w", targetPersonId = "x", type = RelationshipType.SPOUSE),
        )
        val plan = ok(SpouseMerge.plan(husband, wife2, "h", "w", emptyMap(), emptySet()))
        // x is offered first, paired with h, with both names and a last argument of true.
        // Approving x maps it onto h.
        assertEquals(SpouseMerge.Candidate("x", "h", "杨小明", "杨明", true), plan.candidates.first())
        assertEquals("h", ok(SpouseMerge.plan(husband, wife2, "h", "w", emptyMap(), setOf("x"))).mapping["x"])
        // Making the wife male gives both selves the same gender, and plan returns Reject.
        val twin = wife.copy(persons = listOf(p("w", "李雪", Gender.MALE, true)))
        assertTrue(SpouseMerge.plan(husband, twin, "h", "w", emptyMap(), emptySet()) is Result.Reject)
    }
}
