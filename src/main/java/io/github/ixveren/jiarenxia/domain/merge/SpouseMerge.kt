/*
 * Plans the merge when two phones make a couple. plan checks both selves and their genders, and
 * links remote people from the previous pairing and from shared ids. It then asks about the
 * partner records and same-name lookalikes, linking only the approved ones. The mapping then
 * yields new people, the couple's spouse row followed by the remote relationships, phones that are
 * new by their digits, dates not yet recorded, and conflicts in which the local value stays.
 * Nothing is written; the caller gets a Reject with a reason or an Ok with the MergePlan.
 */
package io.github.ixveren.jiarenxia.domain.merge

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import java.util.UUID

/** 碰一碰结为夫妻：把对方的一家映射到本机的一家上，得出要写入的新内容。 */
object SpouseMerge {
    data class Snapshot(
        val persons: List<Person>,
        val relationships: List<Relationship>,
        val phones: List<PhoneNumber> = emptyList(),
        val dates: List<ImportantDate> = emptyList(),
    )

    /** 疑似同一人：对方的 [remoteId] 可能就是本机的 [localId]；[blocking] 的不确认就不能合并。 */
    data class Candidate(
        val remoteId: String,
        val localId: String,
        val remoteName: String,
        val localName: String,
        val blocking: Boolean,
    )

    /** 同一人两边记得不一样，本机保留自己的；[field] 是 "name" 或日期类型名。 */
    data class PlanConflict(val field: String, val localName: String, val localValue: String, val remoteValue: String)

    /**
     * [mapping]：对方每个人 → 本机 id（新人保留原 id）；[idMap]：其中对上本机已有的人。
     */
    data class MergePlan(
        val mapping: Map<String, String>,
        val idMap: Map<String, String>,
        val newPersons: List<Person>,
        val newRelationships: List<Relationship>,
        val newPhones: List<PhoneNumber>,
        val newDates: List<ImportantDate>,
        val conflicts: List<PlanConflict>,
        val candidates: List<Candidate>,
    )

    sealed class Result {
        data class Ok(val plan: MergePlan) : Result()
        data class Reject(val reason: String) : Result()
    }

    /**
     * [myId] 是本机的“我”，[peerId] 是对方的“我”；[personMap] 是上次配对记下的映射；
     * 候选人的对方 id 在 [approvedIds] 里才算同一人。
     */
    fun plan(
        local: Snapshot,
        remote: Snapshot,
        myId: String,
        peerId: String,
        personMap: Map<String, String>,
        approvedIds: Set<String>,
    ): Result {
        val localById = local.persons.associateBy { it.id }
        val remoteById = remote.persons.associateBy { it.id }
        val me = localById[myId] ?: return Result.Reject("本机还没有“我”")
        val peer = remoteById[peerId] ?: return Result.Reject("对方资料里没有“我”")
        // A same-gender pair is rejected before any mapping is made.
        if (peer.gender == me.gender) return Result.Reject("碰一碰结为夫妻需要一男一女")

        val idMap = LinkedHashMap<String, String>()
        val used = HashSet<String>()
        // Silently leaves out a link when the remote id or the local id is already linked, or when
        // the genders differ.
        fun link(r: String, l: String) {
            if (r in idMap || l in used || remoteById[r]?.gender != localById[l]?.gender) return
            idMap[r] = l; used += l
        }
        personMap.forEach { (r, l) -> link(r, l) }
        // 之前合并过来的人两边 id 相同。
        remote.persons.forEach { if (it.id in localById) link(it.id, it.id) }

        val candidates = mutableListOf<Candidate>()
        // Only remote ids are checked against earlier candidates, so one local person can appear
        // in several candidates. Because link refuses a local id that is already used, an approval
        // links only the first of them. Linking right away makes later calls see the approved
        // person as used.
        fun ask(r: String, l: String, blocking: Boolean) {
            if (r in idMap || l in used || candidates.any { it.remoteId == r }) return
            val rp = remoteById[r] ?: return
            val lp = localById[l]?.takeIf { it.gender == rp.gender } ?: return
            candidates += Candidate(r, l, rp.name, lp.name, blocking)
            if (r in approvedIds) link(r, l)
        }
        // 对方录入的配偶就是我；同名直接对上，否则要确认。
        spouseOf(remote, peerId)?.let { r ->
            if (remoteById[r]?.name == me.name) link(r, myId) else ask(r, myId, blocking = true)
        }
        // 我录入的配偶就是对方：须确认。
        spouseOf(local, myId)?.let { l -> ask(peerId, l, blocking = true) }
        // 其余同名同性别的人：可选确认。
        remote.persons.forEach { r ->
            local.persons.firstOrNull { it.id !in used && it.name == r.name && it.gender == r.gender }
                ?.let { ask(r.id, it.id, blocking = false) }
        }

        // An unlinked remote person keeps their own id, unless a local person already has it; then
        // a random UUID avoids the clash.
        val mapping = LinkedHashMap<String, String>(idMap)
        remote.persons.forEach { r ->
            if (r.id !in mapping) mapping[r.id] = if (r.id in localById) UUID.randomUUID().toString() else r.id
        }
        // New people keep every field except id and isSelf.
        val newPersons = remote.persons.filter { it.id !in idMap }.map { it.copy(id = mapping.getValue(it.id), isSelf = false) }

        val rels = local.relationships.toMutableList()
        val newRels = mutableListOf<Relationship>()
        fun addRel(a: String, b: String, type: RelationshipType) {
            // There is no conflict check here: every row that is not a duplicate is written.
            if (a == b || rels.any { sameRel(it, a, b, type) }) return
            Relationship(sourcePersonId = a, targetPersonId = b, type = type).also { rels += it; newRels += it }
        }
        // The couple's spouse row goes in first, so a remote spouse row for the same pair, in
        // either direction, is then skipped as a duplicate.
        addRel(myId, mapping.getValue(peerId), RelationshipType.SPOUSE)
        remote.relationships.forEach { r ->
            val a = mapping[r.sourcePersonId] ?: return@forEach
            val b = mapping[r.targetPersonId] ?: return@forEach
            addRel(a, b, r.type)
        }

        // Numbers match by their digits only; phones grows as numbers are added, so repeats within
        // the remote list are also skipped.
        val phones = local.phones.toMutableList()
        val newPhones = mutableListOf<PhoneNumber>()
        remote.phones.forEach { p ->
            val pid = mapping[p.personId] ?: return@forEach
            if (phones.none { it.personId == pid && digits(it.number) == digits(p.number) }) {
                p.copy(id = UUID.randomUUID().toString(), personId = pid).also { phones += it; newPhones += it }
            }
        }

        val conflicts = mutableListOf<PlanConflict>()
        // A differing name of a linked person is only reported; the local name stays.
        idMap.forEach { (r, l) ->
            val rn = remoteById.getValue(r).name
            val ln = localById.getValue(l).name
            if (rn != ln) conflicts += PlanConflict("name", ln, ln, rn)
        }
        val dates = local.dates.toMutableList()
        val newDates = mutableListOf<ImportantDate>()
        remote.dates.forEach { d ->
            val pid = mapping[d.personId] ?: return@forEach
            val mine = dates.filter { it.personId == pid && it.type == d.type }
            when {
                // A non-custom date of the same type on another day is only reported. A custom
                // date on a new day is always copied with a new id.
                mine.any { sameDay(it, d) } -> Unit
                mine.isNotEmpty() && d.type != ImportantDateType.CUSTOM ->
                    conflicts += PlanConflict(d.type.name, localById[pid]?.name ?: "", dateText(mine.first()), dateText(d))
                else -> d.copy(id = UUID.randomUUID().toString(), personId = pid).also { dates += it; newDates += it }
            }
        }
        return Result.Ok(MergePlan(mapping, idMap, newPersons, newRels, newPhones, newDates, conflicts, candidates))
    }

    /**
     * Returns the other end of the first spouse row that touches id, read in either direction, or
     * null when there is none.
     */
    private fun spouseOf(s: Snapshot, id: String): String? = s.relationships.firstOrNull {
        it.type == RelationshipType.SPOUSE && (it.sourcePersonId == id || it.targetPersonId == id)
    }?.let { if (it.sourcePersonId == id) it.targetPersonId else it.sourcePersonId }

    /**
     * Parent rows are directed, so only the same direction matches; spouse and sibling rows match
     * either way round.
     */
    private fun sameRel(r: Relationship, a: String, b: String, type: RelationshipType) = r.type == type &&
        ((r.sourcePersonId == a && r.targetPersonId == b) ||
            (type != RelationshipType.PARENT && r.sourcePersonId == b && r.targetPersonId == a))

    private fun digits(n: String) = n.filter { it.isDigit() }

    /**
     * Two dates are the same day only when year, month, day, calendar type and leap flag all
     * match.
     */
    private fun sameDay(a: ImportantDate, b: ImportantDate) = a.year == b.year && a.month == b.month &&
        a.day == b.day && a.calendarType == b.calendarType && a.isLeapMonth == b.isLeapMonth

    private fun dateText(d: ImportantDate): String = (d.year?.let { "${it}年" } ?: "") +
        (if (d.calendarType == CalendarType.LUNAR) "农历" + (if (d.isLeapMonth) "闰" else "") else "") + "${d.month}月${d.day}日"
}
