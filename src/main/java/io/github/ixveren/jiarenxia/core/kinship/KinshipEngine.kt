package io.github.ixveren.jiarenxia.core.kinship

import io.github.ixveren.jiarenxia.core.model.FamilyGraph
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import javax.inject.Inject

enum class KinshipKind { SELF, RELATIVE, UNRELATED }

/** [displayTitle] is the person's hand-recorded title when there is one, else [standardTitle]. */
data class KinshipResult(val kind: KinshipKind, val standardTitle: String, val displayTitle: String)

/**
 * Chinese kinship titles worked out from the relationship graph. Each person is reached from "我" by
 * the shortest chain of steps, one letter a step: F/M parent, H/W spouse, S/D child, B/b elder/younger
 * brother, Z/z elder/younger sister, X/Y brother/sister of unknown age. The chain is looked up in
 * [TITLES]; a parent's sibling's child is a 堂/表 cousin.
 */
class KinshipEngine @Inject constructor() {
    fun resolveAll(graph: FamilyGraph, selfId: String): Map<String, KinshipResult> {
        val rel = Relatives(graph)
        val chain = hashMapOf(selfId to "")
        val queue = ArrayDeque(listOf(selfId))
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            rel.steps(id).forEach { (next, step) ->
                if (next !in chain) { chain[next] = chain.getValue(id) + step; queue += next }
            }
        }
        return graph.persons.associate { p ->
            val c = chain[p.id]
            p.id to when {
                p.id == selfId -> KinshipResult(KinshipKind.SELF, "我", "我")
                c == null -> KinshipResult(KinshipKind.UNRELATED, "暂无称谓", p.customTitle ?: "暂无称谓")
                else -> {
                    val title = cousinTitle(c, rel.elder(p.id, selfId)) ?: titleOf(c) ?: "亲戚"
                    KinshipResult(KinshipKind.RELATIVE, title, p.customTitle ?: title)
                }
            }
        }
    }

    companion object {
        private val TITLES = listOf(
            "F" to "父亲", "M" to "母亲", "H" to "丈夫", "W" to "妻子", "S" to "儿子", "D" to "女儿",
            "B" to "哥哥", "b" to "弟弟", "Z" to "姐姐", "z" to "妹妹", "X" to "兄弟", "Y" to "姐妹",
            "FF" to "爷爷", "FM" to "奶奶", "MF" to "姥爷", "MM" to "姥姥",
            "FB" to "伯伯", "Fb" to "叔叔", "FX" to "叔伯", "F[ZzY]" to "姑姑", "M[BbX]" to "舅舅", "M[ZzY]" to "姨妈",
            "FBW" to "伯母", "FbW" to "婶婶", "F[ZzY]H" to "姑父", "M[BbX]W" to "舅妈", "M[ZzY]H" to "姨父",
            "BW" to "嫂子", "bW" to "弟媳", "ZH" to "姐夫", "zH" to "妹夫",
            "[BbX]S" to "侄子", "[BbX]D" to "侄女", "[ZzY]S" to "外甥", "[ZzY]D" to "外甥女",
            "SS" to "孙子", "SD" to "孙女", "DS" to "外孙", "DD" to "外孙女", "SW" to "儿媳", "DH" to "女婿",
            "HF" to "公公", "HM" to "婆婆", "WF" to "岳父", "WM" to "岳母",
            "WB" to "大舅子", "Wb" to "小舅子", "WX" to "舅子", "WZ" to "大姨子", "Wz" to "小姨子", "WY" to "姨子",
            "HB" to "大伯子", "Hb" to "小叔子", "HX" to "伯叔", "HZ" to "大姑子", "Hz" to "小姑子", "HY" to "姑子",
            "[FM]S" to "兄弟", "[FM]D" to "姐妹", "FW" to "母亲", "MH" to "父亲",
        ).map { (chain, title) -> Regex(chain) to title }
        private val COUSIN = Regex("([FM])([BbXZzY])([SD])")

        /** The title of a chain of steps, or null when the table has none. */
        fun titleOf(chain: String): String? = TITLES.firstOrNull { it.first.matches(chain) }?.second

        /** 堂 for a father's brother's child, else 表; 哥/弟/姐/妹 by age against "我" when known. */
        private fun cousinTitle(chain: String, elder: Boolean?): String? {
            val (parent, sibling, child) = COUSIN.matchEntire(chain)?.destructured ?: return null
            val male = child == "S"
            val prefix = if (parent == "F" && sibling in "BbX") "堂" else "表"
            return prefix + when (elder) {
                true -> if (male) "哥" else "姐"
                false -> if (male) "弟" else "妹"
                null -> if (male) "兄弟" else "姐妹"
            }
        }
    }
}

/** Who is whose parent, child, spouse and sibling in [graph]. */
internal class Relatives(graph: FamilyGraph) {
    private val byId = graph.persons.associateBy { it.id }
    private val rows = graph.relationships.filter { it.sourcePersonId in byId && it.targetPersonId in byId }
    private fun rows(type: RelationshipType) = rows.filter { it.type == type }
    private val siblingRows = rows(RelationshipType.SIBLING)
    private val birth = graph.dates.filter { it.type == ImportantDateType.BIRTHDAY && it.year != null }
        .associate { it.personId to it.year!! * 10_000 + it.month * 100 + it.day }

    fun parentsOf(id: String) = rows(RelationshipType.PARENT).filter { it.targetPersonId == id }.map { byId.getValue(it.sourcePersonId) }
    fun childrenOf(id: String) = rows(RelationshipType.PARENT).filter { it.sourcePersonId == id }.map { byId.getValue(it.targetPersonId) }
    fun spousesOf(id: String) = rows(RelationshipType.SPOUSE).mapNotNull { otherOf(it.sourcePersonId, it.targetPersonId, id) }
    fun siblingsOf(id: String) = (siblingRows.mapNotNull { otherOf(it.sourcePersonId, it.targetPersonId, id) } +
        parentsOf(id).flatMap { childrenOf(it.id) }).filter { it.id != id }.distinct()

    /** Whether [a] is older than [b]: a SIBLING row between them says so, else both birth dates; null when unknown. */
    fun elder(a: String, b: String): Boolean? {
        siblingRows.forEach {
            if (it.sourcePersonId == a && it.targetPersonId == b) return true
            if (it.sourcePersonId == b && it.targetPersonId == a) return false
        }
        val ba = birth[a] ?: return null
        val bb = birth[b] ?: return null
        return if (ba == bb) null else ba < bb
    }

    /** The one-step moves from [id], each with the letter that names the person reached. */
    fun steps(id: String): List<Pair<String, Char>> {
        fun Person.male() = gender == Gender.MALE
        return parentsOf(id).map { it.id to if (it.male()) 'F' else 'M' } +
            spousesOf(id).map { it.id to if (it.male()) 'H' else 'W' } +
            childrenOf(id).map { it.id to if (it.male()) 'S' else 'D' } +
            siblingsOf(id).map { s ->
                s.id to when (elder(s.id, id)) {
                    true -> if (s.male()) 'B' else 'Z'
                    false -> if (s.male()) 'b' else 'z'
                    null -> if (s.male()) 'X' else 'Y'
                }
            }
    }

    private fun otherOf(a: String, b: String, id: String) = when (id) { a -> byId[b]; b -> byId[a]; else -> null }
}
