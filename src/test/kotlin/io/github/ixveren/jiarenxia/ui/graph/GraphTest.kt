/*
 * Checks the family graph reached from the add-family page. A rule at order 0 writes eight
 * persons, seven parent links and three marriages through ReminderFamily.db, before appRule
 * launches the activity. The test compares the top edges of name nodes to check that each
 * generation forms its own row. It then switches to the spouse branch and checks which names stay
 * visible.
 */
package io.github.ixveren.jiarenxia.ui.graph

import androidx.compose.ui.test.onNodeWithText
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.appRule
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.reminder.ReminderFamily
import io.github.ixveren.jiarenxia.ui.person.onAllNodesWithTextCount
import io.github.ixveren.jiarenxia.ui.person.see
import io.github.ixveren.jiarenxia.ui.person.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h1600dp") // the whole add-family page on one screen
class GraphTest {
    /** 我 (张三) with parents, 奶奶, wife 李娜 with her parents, and a son; written before MainActivity starts. */
    @get:Rule(order = 0) val family = object : ExternalResource() {
        override fun before() {
            // zip pairs name i with letter i: 0 张三 M, 1 张建国 M, 2 李秀英 F, 3 王桂兰 F, 4 李娜 F, 5 李强 M, 6
            // 赵敏 F, 7 张小宝 M. Only 张三 gets isSelf.
            val p = listOf("张三", "张建国", "李秀英", "王桂兰", "李娜", "李强", "赵敏", "张小宝").zip("MMFFFMFM".toList()) { n, g ->
                Person(name = n, gender = if (g == 'M') Gender.MALE else Gender.FEMALE, isSelf = n == "张三")
            }
            // Takes indexes into p; in PARENT links a is the parent, so rel(3, 1, parent) makes
            // 王桂兰 the mother of 张建国.
            fun rel(a: Int, b: Int, t: RelationshipType) = Relationship(sourcePersonId = p[a].id, targetPersonId = p[b].id, type = t)
            val parent = RelationshipType.PARENT
            val db = ReminderFamily.db()
            runBlocking {
                // 1 and 2 are 0's parents, 3 is 1's mother, 5 and 6 are 4's parents, and 0 and 4
                // are 7's parents. The spouse pairs are 0–4, 1–2 and 5–6.
                db.familyDao().upsertAll(
                    persons = p,
                    phones = emptyList(),
                    relationships = listOf(rel(1, 0, parent), rel(2, 0, parent), rel(3, 1, parent), rel(5, 4, parent), rel(6, 4, parent),
                        rel(0, 7, parent), rel(4, 7, parent)) + listOf(0 to 4, 1 to 2, 5 to 6).map { (a, b) -> rel(a, b, RelationshipType.SPOUSE) },
                    dates = emptyList(), prefs = emptyList(), offsets = emptyList(),
                )
            }
            db.close()
        }
    }
    @get:Rule(order = 1) val app = appRule()

    /**
     * fetchSemanticsNode fails unless exactly one node shows the name, so each name here must
     * appear once.
     */
    private fun top(name: String) = app.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
    /**
     * One Boolean per name, true when at least one node shows it.
     */
    private fun shown(vararg names: String) = names.map { app.onAllNodesWithTextCount(it) > 0 }

    @Test
    fun addFamilyCardOpensTheGraphByGenerationAndBranchAndPersonPages() {
        app.tap("完成") // the onboarding add-family page
        app.tap("添加家人")
        app.see("其他亲属") // the cards above it are in, so the graph card stays put
        app.tap("查看家庭关系图")
        app.see("王桂兰")
        // Rows eldest first; 我's parents and the wife's share a row, as do 我 and the wife.
        val tops = listOf("王桂兰", "张建国", "张三", "张小宝").map(::top)
        // sorted().distinct() equals the list only if the tops strictly increase, so each of the
        // four generations sits on its own, lower row.
        assertEquals(tops.sorted().distinct(), tops)
        // The wife's parent 赵敏 shares 张建国's row, and 李娜 shares 张三's.
        assertEquals(listOf(top("张建国"), top("张三")), listOf(top("赵敏"), top("李娜")))
        listOf("奶奶", "父亲", "岳母", "妻子", "儿子").forEach { app.see(it) }

        app.tap("配偶系")
        // The spouse branch is taken as drawn once 张建国 is gone; the wait allows up to 60 s.
        app.waitUntil(60_000) { shown("张建国") == listOf(false) }
        // The spouse branch keeps 李娜 and her parents but not 张三 or the son.
        assertEquals(listOf(true, true, true, false, false), shown("李娜", "李强", "赵敏", "张三", "张小宝"))
        app.tap("李娜")
        app.see("关于TA")
    }
}
