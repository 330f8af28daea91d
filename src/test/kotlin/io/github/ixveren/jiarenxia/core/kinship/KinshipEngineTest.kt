/*
 * Checks the titles the kinship engine gives each person, seen from 我, by building a small family
 * in three shared lists. Each test adds persons with person(), which can also record a birthday on
 * 1 May of a given year, and adds edges with link(). titles() then wraps the lists in a
 * FamilyGraph and keeps only the display titles of the names it is given. JUnit makes a new
 * instance for each test, so every test starts with only 我 in the lists.
 */
package io.github.ixveren.jiarenxia.core.kinship

import io.github.ixveren.jiarenxia.core.model.FamilyGraph
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.core.model.RelationshipType.PARENT
import io.github.ixveren.jiarenxia.core.model.RelationshipType.SIBLING
import io.github.ixveren.jiarenxia.core.model.RelationshipType.SPOUSE
import org.junit.Assert.assertEquals
import org.junit.Test

class KinshipEngineTest {
    private val persons = mutableListOf<Person>()
    private val rows = mutableListOf<Relationship>()
    private val dates = mutableListOf<ImportantDate>()
    /**
     * 我 is born in 1990, and the birth years in the tests are set around it: 1985 and 1988 are
     * older, while 1992 and 1995 are younger.
     */
    private val me = person("我", Gender.MALE, born = 1990)

    /**
     * The name also serves as the id, so names must be unique within a test. A null born leaves
     * the person without a birthday, which is how the tests set up age-unknown cases.
     */
    private fun person(name: String, gender: Gender, born: Int? = null, title: String? = null): String {
        persons += Person(id = name, name = name, gender = gender, customTitle = title)
        if (born != null) dates += ImportantDate(personId = name, type = ImportantDateType.BIRTHDAY, year = born, month = 5, day = 1)
        return name
    }

    private fun link(source: String, type: RelationshipType, target: String) {
        rows += Relationship(sourcePersonId = source, targetPersonId = target, type = type)
    }

    /**
     * A fresh engine resolves the whole graph on each call. filterKeys drops everyone not named,
     * so the expected map has to list exactly the names passed in.
     */
    private fun titles(vararg names: String) =
        KinshipEngine().resolveAll(FamilyGraph(persons, rows, dates), me).filterKeys { it in names }.mapValues { it.value.displayTitle }

    @Test
    fun parentsSideSpouseAndChildren() {
        val f = person("F", Gender.MALE); val m = person("M", Gender.FEMALE)
        link(f, PARENT, me); link(m, PARENT, me)
        link(person("FM", Gender.FEMALE), PARENT, f); link(person("MF", Gender.MALE), PARENT, m)
        val w = person("W", Gender.FEMALE); link(me, SPOUSE, w); link(person("WF", Gender.MALE), PARENT, w)
        val s = person("S", Gender.MALE); link(me, PARENT, s); link(s, SPOUSE, person("SW", Gender.FEMALE))
        assertEquals(
            mapOf("F" to "父亲", "M" to "母亲", "FM" to "奶奶", "MF" to "姥爷", "W" to "妻子", "WF" to "岳父", "S" to "儿子", "SW" to "儿媳"),
            titles("F", "M", "FM", "MF", "W", "WF", "S", "SW"),
        )
    }

    @Test
    fun siblingsByAgeAndGender() {
        // older (1985) and younger (1995) are compared with 我's 1990. unknownAge has no birthday,
        // so it gets the age-free 兄弟.
        val f = person("F", Gender.MALE)
        link(f, PARENT, me)
        link(f, PARENT, person("older", Gender.MALE, born = 1985))
        link(f, PARENT, person("younger", Gender.FEMALE, born = 1995))
        link(f, PARENT, person("unknownAge", Gender.MALE))
        link(person("elderByRow", Gender.FEMALE, born = 2000), SIBLING, me) // the row outranks birthdays
        assertEquals(
            mapOf("older" to "哥哥", "younger" to "妹妹", "unknownAge" to "兄弟", "elderByRow" to "姐姐"),
            titles("older", "younger", "unknownAge", "elderByRow"),
        )
    }

    @Test
    fun unclesAuntsAndCousins() {
        val f = person("F", Gender.MALE); val m = person("M", Gender.FEMALE)
        link(f, PARENT, me); link(m, PARENT, me)
        // The expected titles show that the source of a SIBLING row is taken as the elder. bo→F
        // gives 伯伯, and F→shu gives 叔叔. gu and jiu show that a father's sister and a mother's
        // brother get one title each, whatever the direction of the row.
        val bo = person("bo", Gender.MALE); link(bo, SIBLING, f)
        val shu = person("shu", Gender.MALE); link(f, SIBLING, shu)
        val gu = person("gu", Gender.FEMALE); link(f, SIBLING, gu)
        val jiu = person("jiu", Gender.MALE); link(jiu, SIBLING, m)
        // Cousins are ranked by birthday against 我: 1988 gives 堂哥 and 1992 gives 表妹. jiuSon has no
        // birthday and gets the age-free 表兄弟.
        link(bo, PARENT, person("boSon", Gender.MALE, born = 1988))
        link(gu, PARENT, person("guDaughter", Gender.FEMALE, born = 1992))
        link(jiu, PARENT, person("jiuSon", Gender.MALE))
        assertEquals(
            mapOf(
                "bo" to "伯伯", "shu" to "叔叔", "gu" to "姑姑", "jiu" to "舅舅",
                "boSon" to "堂哥", "guDaughter" to "表妹", "jiuSon" to "表兄弟",
            ),
            titles("bo", "shu", "gu", "jiu", "boSon", "guDaughter", "jiuSon"),
        )
    }

    @Test
    fun spousesSiblingsByAgeAgainstTheSpouse() {
        // titleOf maps a code straight to a title, without any graph. Within each group of three
        // codes, an upper-case second letter gives the elder title, a lower-case one the younger
        // title, and X the age-free title.
        assertEquals(
            listOf("大舅子", "小舅子", "舅子", "大姨子", "小姨子", "姨子", "大伯子", "小叔子", "伯叔", "大姑子", "小姑子", "姑子"),
            listOf("WB", "Wb", "WX", "WZ", "Wz", "WY", "HB", "Hb", "HX", "HZ", "Hz", "HY").map { KinshipEngine.titleOf(it) },
        )
        val w = person("W", Gender.FEMALE, born = 1985); link(me, SPOUSE, w)
        val wf = person("WF", Gender.MALE); link(wf, PARENT, w)
        link(wf, PARENT, person("wBrother", Gender.MALE, born = 1988)) // younger than W, older than 我
        link(w, SIBLING, person("wSister", Gender.FEMALE)) // the row: W is the elder
        link(wf, PARENT, person("wBrotherAgeUnknown", Gender.MALE))
        val f = person("F", Gender.MALE); link(f, PARENT, me)
        link(f, PARENT, person("myBrother", Gender.MALE, born = 1985))
        // wBrother (1988) is older than 我 but younger than W (1985), and he still gets 小舅子. So a
        // spouse's siblings are ranked against the spouse, not against 我.
        assertEquals(
            mapOf("wBrother" to "小舅子", "wSister" to "小姨子", "wBrotherAgeUnknown" to "舅子"),
            titles("wBrother", "wSister", "wBrotherAgeUnknown"),
        )
        // From W's side, myBrother has the same birth date as W, so his 大伯子 comes from comparing
        // him with 我 (1990), the spouse through whom W is linked.
        assertEquals("大伯子", KinshipEngine().resolveAll(FamilyGraph(persons, rows, dates), w).getValue("myBrother").displayTitle)
    }

    @Test
    fun myParentsChildrenAndSpousesAsICallThem() {
        // A parent's children give the age-free sibling titles, and a parent's spouse gives the
        // other parent's title. The last two codes have no title, and titleOf returns null for
        // them.
        assertEquals(
            listOf("兄弟", "姐妹", "兄弟", "姐妹", "母亲", "父亲", null, null),
            listOf("FS", "FD", "MS", "MD", "FW", "MH", "FH", "MW").map { KinshipEngine.titleOf(it) },
        )
    }

    @Test
    fun selfStrangersAndHandTitles() {
        // stranger has no rows, so he resolves as UNRELATED. godmother is unrelated as well, but
        // her customTitle replaces the placeholder only in displayTitle; standardTitle keeps the
        // placeholder.
        person("stranger", Gender.MALE)
        person("godmother", Gender.FEMALE, title = "干妈")
        val all = KinshipEngine().resolveAll(FamilyGraph(persons, rows, dates), me)
        assertEquals(KinshipKind.SELF to "我", all.getValue(me).kind to all.getValue(me).displayTitle)
        assertEquals(KinshipKind.UNRELATED, all.getValue("stranger").kind)
        assertEquals(listOf(KinshipKind.UNRELATED, "暂无称谓", "干妈"), all.getValue("godmother").let { listOf(it.kind, it.standardTitle, it.displayTitle) })
    }
}
