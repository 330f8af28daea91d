/*
 * Builds a merge plan without writing anything. plan checks the optional anchor, then links remote
 * people to local ones from known pairs and shared ids. It then keeps proposing lookalikes, first
 * through the kin of people already linked and then by name, and links only the ones the user
 * approved. The final mapping drives every later step: new people, avatar copies, field conflicts,
 * relationships checked against the growing local set, phones deduplicated by digits, and dates
 * whose reminder preferences and offsets follow them under fresh ids. The caller gets either a
 * Reject with a reason or an Ok carrying the whole Plan.
 */
package io.github.ixveren.jiarenxia.domain.merge

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import io.github.ixveren.jiarenxia.domain.RelativePlan
import java.util.UUID

/**
 * 家人资料合并（分享文件导入与碰一碰交换亲属共用）：把对方的一家对到本机的一家上，
 * 得出新增的人和资料、疑似同一人、逐项的字段冲突和不会写入的关系矛盾。
 */
object FamilyMerge {
    /** 一方的家庭六张表。 */
    data class Side(
        val persons: List<Person>,
        val phones: List<PhoneNumber>,
        val relationships: List<Relationship>,
        val dates: List<ImportantDate>,
        val prefs: List<ReminderPreference>,
        val offsets: List<ReminderOffset>,
    )

    /** 对方的 [remoteSelfId] 不在本机，是本机 [anchorLocalId] 的 [role]。 */
    data class RemoteAnchor(val remoteSelfId: String, val anchorLocalId: String, val role: RelationRole)

    /** 一处字段冲突：对方的人 [remoteId] 的 [field]（"name"、"living" 或日期类型名）。 */
    data class ConflictKey(val remoteId: String, val field: String)

    /** 疑似同一人：勾选后对方的 [remoteId] 才并到本机的 [localId]。 */
    data class Candidate(
        val remoteId: String,
        val localId: String,
        val remoteName: String,
        val localName: String,
        val desc: String,
        val nameDiffers: Boolean,
        /** 不合并时对方的人会成为第二位父/母或配偶。 */
        val conflictIfDeclined: Boolean,
    )

    data class Conflict(
        val key: ConflictKey,
        val personName: String,
        val fieldLabel: String,
        val localValue: String,
        val remoteValue: String,
        val takeRemote: Boolean,
    )

    data class RelationConflict(val desc: String, val reason: String)

    /** 头像文件 [path]（对方的相对路径）写给本机的人 [personId]。 */
    data class AvatarAdd(val personId: String, val path: String)

    /**
     * [mapping]：对方每个人 → 本机 id（新人尽量保留原 id，再次导入时按 id 对上）；
     * [idMap]：其中对上本机已有的人。
     */
    data class Plan(
        val mapping: Map<String, String>,
        val idMap: Map<String, String>,
        val newPersons: List<Person>,
        val newRelationships: List<Relationship>,
        val newPhones: List<PhoneNumber>,
        val newDates: List<ImportantDate>,
        val newPrefs: List<ReminderPreference>,
        val newOffsets: List<ReminderOffset>,
        val avatarAdds: List<AvatarAdd>,
        val personUpdates: List<Person>,
        val dateUpdates: List<ImportantDate>,
        val candidates: List<Candidate>,
        val conflicts: List<Conflict>,
        val relationConflicts: List<RelationConflict>,
    ) {
        // newPrefs and newOffsets need not be checked here: a pref is only created for a date
        // copied into newDates, and an offset only for a copied pref.
        fun hasWrites(): Boolean = newPersons.isNotEmpty() || newRelationships.isNotEmpty() ||
            newPhones.isNotEmpty() || newDates.isNotEmpty() || avatarAdds.isNotEmpty() ||
            personUpdates.isNotEmpty() || dateUpdates.isNotEmpty()

        // True when the merge would neither write anything nor ask the user anything. Relation
        // conflicts alone still count as something to show.
        fun nothingToShow(): Boolean = !hasWrites() && candidates.isEmpty() && conflicts.isEmpty() &&
            relationConflicts.isEmpty()
    }

    sealed class Result {
        data class Ok(val plan: Plan) : Result()
        data class Reject(val reason: String) : Result()
    }

    /**
     * [known]：已认定的对应（别名表、对方记录的来源、锚点、手动指认），对方 id → 本机 id，性别不同的不算；
     * 两边 id 相同的人也算同一人。疑似同一人在 [approved] 里才合并；[takeRemote] 里的冲突用对方的值。
     */
    fun plan(
        local: Side,
        remote: Side,
        known: Map<String, String> = emptyMap(),
        approved: Set<String> = emptySet(),
        takeRemote: Set<ConflictKey> = emptySet(),
        anchor: RemoteAnchor? = null,
    ): Result {
        val localById = local.persons.associateBy { it.id }
        val remoteById = remote.persons.associateBy { it.id }
        // An anchor is usable only when both of its people exist and the remote person's gender
        // equals the role's gender. For example, a female remote self cannot be anchored as
        // someone's father.
        if (anchor != null) {
            val r = remoteById[anchor.remoteSelfId] ?: return Result.Reject("资料里没有这位家人")
            if (anchor.anchorLocalId !in localById) return Result.Reject("本机没有这位家人")
            if (r.gender != anchor.role.gender) return Result.Reject("${r.name}的性别与所选关系不符")
        }

        val idMap = LinkedHashMap<String, String>()
        val used = HashSet<String>()
        // Links a remote id to a local id at most once on each side, and refuses on a gender
        // mismatch. The result is true only when a new link was made.
        fun link(r: String, l: String): Boolean {
            if (r in idMap || l in used || remoteById[r]?.gender != localById[l]?.gender) return false
            idMap[r] = l; used += l
            return true
        }
        // Known pairs are linked before same-id matches, so they win; the order of link calls
        // decides which local person a remote id claims.
        known.forEach { (r, l) -> link(r, l) }
        // A remote person whose id also exists locally counts as the same person, unless that
        // local person is already used or has another gender.
        remote.persons.forEach { if (it.id in localById) link(it.id, it.id) }

        // 疑似同一人：先顺着已对上的人的亲属找，找不到再按同名同性别找；勾选的并入后再往外找。
        val remoteRel = Kin(remote.relationships)
        val localRel = Kin(local.relationships)
        val candidates = mutableListOf<Candidate>()
        // Records at most one candidate per remote id and per local id. It links only when the
        // user has approved the remote id, and returns true only when that link was made, which
        // triggers another round of the loop.
        fun ask(r: Person, l: Person, desc: String, conflictIfDeclined: Boolean): Boolean {
            if (r.id in idMap || l.id in used || candidates.any { it.remoteId == r.id || it.localId == l.id }) return false
            candidates += Candidate(r.id, l.id, r.name, l.name, desc, r.name != l.name, conflictIfDeclined)
            return r.id in approved && link(r.id, l.id)
        }
        // Repeats until a round links nobody. Each approved candidate becomes a new starting
        // point, so kin of kin are reached in later rounds. Every round that continues adds a
        // link, and links are bounded by the number of remote people, so the loop ends.
        do {
            var linked = false
            // Iterates over a copy, because ask can add to idMap during the walk.
            idMap.entries.toList().forEach { (r, l) ->
                KINDS.forEach { kind ->
                    val locals = localRel.of(kind, l).mapNotNull { localById[it] }.filter { it.id !in used }
                    remoteRel.of(kind, r).mapNotNull { remoteById[it] }.forEach { rr ->
                        val same = locals.filter { it.gender == rr.gender }
                        // A same-name relative is preferred. Otherwise only the single kinds
                        // (parent, spouse) accept the one remaining same-gender relative. So a
                        // linked person's only local mother matches the remote mother even under
                        // another name, while children and siblings must share the name.
                        val ll = same.firstOrNull { it.name == rr.name } ?: same.singleOrNull()?.takeIf { kind.single }
                        if (ll != null) {
                            val desc = "都是「${localById.getValue(l).name}」的${kind.label(rr.gender)}"
                            if (ask(rr, ll, desc, kind.single)) linked = true
                        }
                    }
                }
            }
            // Name matching runs only in rounds where walking through kin linked nobody.
            if (!linked) remote.persons.forEach { r ->
                val l = local.persons.firstOrNull { it.id !in used && it.name == r.name && it.gender == r.gender }
                if (l != null && ask(r, l, "同名", false)) linked = true
            }
        } while (linked)

        // An unlinked remote person keeps their own id, unless a local person already has it; then
        // a random UUID avoids the clash.
        val mapping = LinkedHashMap<String, String>(idMap)
        remote.persons.forEach { r ->
            if (r.id !in mapping) mapping[r.id] = if (r.id in localById) UUID.randomUUID().toString() else r.id
        }
        // New people never arrive as self and start without an avatar; their avatar comes through
        // avatarAdds instead.
        val newPersons = remote.persons.filter { it.id !in idMap }
            .map { it.copy(id = mapping.getValue(it.id), isSelf = false, avatarPath = null) }
        // Later steps look up local and new people alike by their final id.
        val people = localById + newPersons.associateBy { it.id }
        val avatarAdds = remote.persons.mapNotNull { r ->
            val path = r.avatarPath ?: return@mapNotNull null
            // A linked person gets the remote avatar only when the local record has none, so a
            // local avatar is never replaced.
            AvatarAdd(mapping.getValue(r.id), path).takeIf { r.id !in idMap || localById[idMap[r.id]]?.avatarPath == null }
        }

        val conflicts = mutableListOf<Conflict>()
        // Every differing field is reported. The return value tells the caller whether the user
        // chose the remote value for this key.
        fun conflict(r: String, field: String, person: String, label: String, mine: String, theirs: String): Boolean {
            val key = ConflictKey(r, field)
            conflicts += Conflict(key, person, label, mine, theirs, key in takeRemote)
            return key in takeRemote
        }
        val personUpdates = idMap.mapNotNull { (r, l) ->
            val rp = remoteById.getValue(r)
            val lp = localById.getValue(l)
            var p = lp
            if (rp.name != lp.name && conflict(r, "name", lp.name, "名字", lp.name, rp.name)) p = p.copy(name = rp.name)
            if (rp.livingStatus != lp.livingStatus &&
                conflict(r, "living", lp.name, "是否在世", living(lp.livingStatus), living(rp.livingStatus))
            ) p = p.copy(livingStatus = rp.livingStatus)
            // Only people with an actual change are listed as updates.
            p.takeIf { it != lp }
        }

        val rels = local.relationships.toMutableList()
        val newRels = mutableListOf<Relationship>()
        val relationConflicts = mutableListOf<RelationConflict>()
        // Skips self-relations and exact duplicates. Spouse and sibling rows are symmetric, so the
        // reversed pair also counts as a duplicate. A reversed parent row means the opposite
        // relation, so it is not treated as a duplicate.
        fun addRel(a: String, b: String, type: RelationshipType) {
            if (a == b || rels.any { it.type == type && it.sourcePersonId == a && it.targetPersonId == b }) return
            if (type != RelationshipType.PARENT && rels.any { it.type == type && it.sourcePersonId == b && it.targetPersonId == a }) return
            val pa = people.getValue(a)
            val pb = people.getValue(b)
            // Reports a conflict instead of writing a row when the two people are already related
            // in some other way, when the child already has a parent of the same gender, or when
            // either person already has a spouse. rels grows as rows are added, so an earlier row
            // can block a later one.
            val reason = when {
                rels.any { setOf(it.sourcePersonId, it.targetPersonId) == setOf(a, b) } -> "两边记的关系不同"
                type == RelationshipType.PARENT -> rels.firstOrNull {
                    it.type == type && it.targetPersonId == b && people[it.sourcePersonId]?.gender == pa.gender
                }?.let { "${pb.name}已有${KinKind.PARENT.label(pa.gender)}${people[it.sourcePersonId]?.name}" }
                type == RelationshipType.SPOUSE -> rels.firstOrNull {
                    it.type == type && (it.sourcePersonId in setOf(a, b) || it.targetPersonId in setOf(a, b))
                }?.let { "已有配偶" }
                else -> null
            }
            val what = "${pa.name}与${pb.name}"
            if (reason != null) relationConflicts += RelationConflict(what, reason)
            else Relationship(sourcePersonId = a, targetPersonId = b, type = type).also { rels += it; newRels += it }
        }
        // The anchor rows go in first, and only when the remote self stayed unlinked, so they take
        // precedence over remote rows.
        anchor?.takeIf { it.remoteSelfId !in idMap }?.let { a ->
            RelativePlan.rows(a.role, a.anchorLocalId, mapping.getValue(a.remoteSelfId))
                .forEach { addRel(it.sourcePersonId, it.targetPersonId, it.type) }
        }
        // Remote rows with an end that is not in mapping are dropped.
        remote.relationships.forEach { rel ->
            val a = mapping[rel.sourcePersonId] ?: return@forEach
            val b = mapping[rel.targetPersonId] ?: return@forEach
            addRel(a, b, rel.type)
        }

        val phones = local.phones.toMutableList()
        val newPhones = mutableListOf<PhoneNumber>()
        remote.phones.forEach { p ->
            val pid = mapping[p.personId] ?: return@forEach
            // Numbers are compared by their digits only, so 138-0000 and 1380000 are one number.
            // phones grows as numbers are added, so repeats within the remote list are also
            // skipped.
            if (phones.none { it.personId == pid && digits(it.number) == digits(p.number) }) {
                p.copy(id = UUID.randomUUID().toString(), personId = pid).also { phones += it; newPhones += it }
            }
        }

        val dates = local.dates.toMutableList()
        val newDates = mutableListOf<ImportantDate>()
        val dateUpdates = mutableListOf<ImportantDate>()
        val dateIds = HashMap<String, String>()
        // A date on the same day is skipped. A non-custom date of the same type on another day
        // becomes a conflict, and the first local date is updated only if the user chose the
        // remote value. Any other date is copied with a new id, and dateIds remembers the new id.
        remote.dates.forEach { d ->
            val pid = mapping[d.personId] ?: return@forEach
            val mine = dates.filter { it.personId == pid && it.type == d.type }
            when {
                mine.any { sameDay(it, d) } -> Unit
                mine.isNotEmpty() && d.type != ImportantDateType.CUSTOM -> {
                    val m = mine.first()
                    // The conflict key uses the remote person's id and the date type's name,
                    // matching ConflictKey's field.
                    if (conflict(d.personId, d.type.name, people[pid]?.name.orEmpty(), d.type.label, dateText(m), dateText(d))) {
                        dateUpdates += m.copy(year = d.year, month = d.month, day = d.day, calendarType = d.calendarType, isLeapMonth = d.isLeapMonth)
                    }
                }
                else -> d.copy(id = UUID.randomUUID().toString(), personId = pid).also {
                    dates += it; newDates += it; dateIds[d.id] = it.id
                }
            }
        }
        // Preferences are copied only for dates copied just now, and offsets only for preferences
        // copied just now; all of them get fresh ids.
        val prefIds = HashMap<String, String>()
        val newPrefs = remote.prefs.mapNotNull { p ->
            val did = dateIds[p.importantDateId] ?: return@mapNotNull null
            p.copy(id = UUID.randomUUID().toString(), importantDateId = did).also { prefIds[p.id] = it.id }
        }
        val newOffsets = remote.offsets.mapNotNull { o ->
            prefIds[o.reminderPreferenceId]?.let { o.copy(id = UUID.randomUUID().toString(), reminderPreferenceId = it) }
        }

        return Result.Ok(
            Plan(mapping, idMap, newPersons, newRels, newPhones, newDates, newPrefs, newOffsets, avatarAdds,
                personUpdates, dateUpdates, candidates, conflicts, relationConflicts),
        )
    }

    /** 顺着一种亲属关系找人；[single] 的（父、母、配偶）每人只有一位同性别的。 */
    private enum class KinKind(val single: Boolean) {
        PARENT(true), CHILD(false), SPOUSE(true), SIBLING(false);

        fun label(g: Gender): String = when (this) {
            PARENT -> if (g == Gender.MALE) "父亲" else "母亲"
            CHILD -> if (g == Gender.MALE) "儿子" else "女儿"
            SPOUSE -> if (g == Gender.MALE) "丈夫" else "妻子"
            SIBLING -> if (g == Gender.MALE) "兄弟" else "姐妹"
        }
    }

    private val KINDS = KinKind.entries

    /**
     * Answers who is a person's parent, child, spouse or sibling from one side's rows. A PARENT
     * row points from the parent (source) to the child (target); spouse and sibling rows are read
     * in both directions.
     */
    private class Kin(private val rels: List<Relationship>) {
        fun of(kind: KinKind, id: String): List<String> = rels.mapNotNull { r ->
            when (kind) {
                KinKind.PARENT -> r.sourcePersonId.takeIf { r.type == RelationshipType.PARENT && r.targetPersonId == id }
                KinKind.CHILD -> r.targetPersonId.takeIf { r.type == RelationshipType.PARENT && r.sourcePersonId == id }
                KinKind.SPOUSE, KinKind.SIBLING -> {
                    val type = if (kind == KinKind.SPOUSE) RelationshipType.SPOUSE else RelationshipType.SIBLING
                    when {
                        r.type != type -> null
                        r.sourcePersonId == id -> r.targetPersonId
                        r.targetPersonId == id -> r.sourcePersonId
                        else -> null
                    }
                }
            }
        }
    }

    private fun living(s: LivingStatus) = if (s == LivingStatus.DECEASED) "已故" else "在世"

    private fun digits(n: String) = n.filter { it.isDigit() }

    /**
     * Two dates are the same day only when year, month, day, calendar type and leap flag all
     * match. A year present on only one side counts as a difference.
     */
    private fun sameDay(a: ImportantDate, b: ImportantDate) = a.year == b.year && a.month == b.month &&
        a.day == b.day && a.calendarType == b.calendarType && a.isLeapMonth == b.isLeapMonth

    /**
     * For example, year 1960, lunar, leap, month 6, day 1 gives 1960年农历闰6月1日; without a year it
     * reads 农历闰6月1日.
     */
    private fun dateText(d: ImportantDate): String = (d.year?.let { "${it}年" } ?: "") +
        (if (d.calendarType == CalendarType.LUNAR) "农历" + (if (d.isLeapMonth) "闰" else "") else "") +
        "${d.month}月${d.day}日"
}
