/*
 * Robolectric tests of the tap page between phone A, the app under appRule, and phone B, an
 * OtherPhone with its own database and view model. Most tests give B a family, create A's self
 * with newSelf, and open A's tap page as the reader. They then put B in card mode with waitAsCard
 * and call touch, which passes A's APDUs through the LinkedIsoDep shadow to B's link. Results are
 * checked on A's screen, in B's view model state, and in the APDUs sent. The cases cover a spouse
 * merge with repeat taps, rehearsal, mode mismatch, NFC mode switching, same-gender rejection and
 * a relatives exchange.
 */
package io.github.ixveren.jiarenxia.tap

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import android.nfc.NfcAdapter
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.App
import io.github.ixveren.jiarenxia.appRule
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.nfc.TapApduService
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.stubs.OtherPhone
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.FamilyLabel
import io.github.ixveren.jiarenxia.ui.tap.TapUiState.Stage
import io.github.ixveren.jiarenxia.waitForText
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCardEmulation
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, shadows = [LinkedIsoDep::class])
class TapTest {
    @get:Rule val app = appRule()

    /**
     * B is built on the same application context as A.
     */
    private fun phoneB(kind: Int = 0) = OtherPhone(ApplicationProvider.getApplicationContext(), "phone_b", kind)

    /** 我的 → 共享与连接 → 结为夫妻 opens the tap page. */
    private fun openTap() {
        app.waitForText("我的")
        app.onNodeWithText("我的").performClick()
        app.waitForText("共享与连接")
        app.onNodeWithText("共享与连接").performSemanticsAction(SemanticsActions.OnClick)
        app.waitForText("结为夫妻")
        app.onNodeWithText("结为夫妻").performSemanticsAction(SemanticsActions.OnClick)
    }

    /** 完成 on the tap page, then back past the share page and 我的 to home. */
    private fun finishToHome() {
        app.onNodeWithText("完成").performSemanticsAction(SemanticsActions.OnClick)
        for (page in listOf("结为夫妻", "帮助与关于")) {
            app.waitForText(page)
            app.waitForIdle()
            app.activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * NFC is switched on before the page opens, so the page finds reader and card emulation
     * available.
     */
    private fun openTapAsReader() {
        nfcOn()
        openTap()
        app.waitForText("我来读卡")
        app.onNodeWithText("我来读卡").performClick()
        app.waitForText("请把手机背面贴到对方手机背面")
    }

    @Test
    fun spousesTapMergeBothFamiliesAndShowTogether() {
        val b = phoneB()
        val wife = b.family("李雪", Gender.FEMALE, Triple("周淑芬", Gender.FEMALE, RelationshipType.PARENT))
        val day = LocalDate.now().plusDays(3)
        // B's wedding anniversary is three days from today; the later memorial tap shows "还有 3 天".
        runBlocking { b.db.personDao().upsertDate(ImportantDate(personId = wife.id, type = ImportantDateType.WEDDING_ANNIVERSARY, year = 2020, month = day.monthValue, day = day.dayOfMonth)) }
        app.newSelf("杨明", male = true)
        openTapAsReader()
        b.waitAsCard(app)

        val sent = mutableListOf<ByteArray>()
        app.touch(b, sent)
        app.waitForText("杨明 ♥ 李雪", timeoutMs = 60_000)
        app.waitFor { b.vm.ui.value.stage == Stage.SHOW }
        // B plays at the start time A sent with DONE.
        val done = sent.last { it[1] == TapProtocol.INS_DONE }
        // Offset 5 is just past the four header bytes and the one-byte Lc, where DONE carries the
        // start time B must adopt.
        assertEquals(TapProtocol.readInt8(done, 5), b.vm.ui.value.startAt)
        runBlocking {
            // B's view of A's self is labelled 丈夫, and B has stored the pairing.
            assertEquals("丈夫", b.overview().first().members.first { it.person.name == "杨明" }.displayTitle)
            assertNotNull(b.pairingStore.current())
        }
        finishToHome()
        app.waitForText("妻子")
        // B's parent comes into A's family as 岳母.
        app.waitForText("岳母")

        // A second tap of the same pair, both asking to update: B has a new relative to offer.
        b.family("李雪", Gender.FEMALE, Triple("李国强", Gender.MALE, RelationshipType.PARENT))
        openTap()
        app.waitForText("更新家人资料")
        app.onNodeWithText("更新家人资料").performClick()
        b.reopen()
        b.waitAsCard(app)
        b.vm.setWantUpdate(true)
        app.touch(b)
        app.waitForText("李雪 带来的更新", timeoutMs = 60_000)
        // A asked to update and B set wantUpdate, so A gets an update from B with one new
        // relative.
        app.waitForText("新家人 1 位", substring = true)

        // 取消, and tap again with only B asking to update: the 纪念 ceremony carries its text.
        app.onNodeWithText("取消").performClick()
        app.waitFor { b.vm.ui.value.stage == Stage.WAITING }
        app.onNodeWithText("更新家人资料").performClick()
        app.touch(b)
        app.waitForText("杨明 ♥ 李雪", timeoutMs = 60_000)
        // After the update is switched off on A while B still wants one, the ceremony shows the
        // wedding countdown seeded earlier.
        app.waitForText("离结婚纪念日还有 3 天")
        app.waitForText("对方想更新家人资料，你没有打开更新；这次只放纪念仪式")
    }

    @Test
    fun rehearsalShowsTheNewFamilyOnBothPhones() {
        val b = phoneB()
        b.family("李雪", Gender.FEMALE, Triple("周淑芬", Gender.FEMALE, RelationshipType.PARENT))
        app.newSelf("杨明", male = true)
        openTapAsReader()
        app.onNodeWithText("演练（只放仪式，不改资料）").performClick()
        b.waitAsCard(app)
        // Even with B taking the data in after DONE, A shows the new family and B ends on SHOW
        // with a single label for A.
        app.touch(b, busyCard = true)
        app.waitForText("岳母 周淑芬", timeoutMs = 60_000)
        app.waitFor { b.vm.ui.value.stage == Stage.SHOW && b.vm.ui.value.familyLabels.isNotEmpty() }
        assertEquals(listOf(FamilyLabel("丈夫", "杨明")), b.vm.ui.value.familyLabels)
    }

    @Test
    fun modeMismatchNamesTheOtherPhonesChoice() {
        val b = phoneB()
        b.family("李雪", Gender.FEMALE)
        app.newSelf("杨明", male = true)
        openTapAsReader()
        b.waitAsCard(app, kind = 1)
        app.touch(b)
        app.waitForText("对方选的是「互加亲人」，你选的是「结为夫妻」。请两部手机选同一种再碰。", timeoutMs = 60_000)
        app.waitFor { b.vm.ui.value.stage == Stage.ERROR }
        // Each phone's error names the other's choice first, so the two messages mirror each
        // other.
        assertEquals("对方选的是「结为夫妻」，你选的是「互加亲人」。请两部手机选同一种再碰。", b.vm.ui.value.error)
    }

    /** Waits until reader mode, the preferred HCE service and the page's card are on or off as given. */
    private fun waitNfc(reader: Boolean, card: Boolean) {
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app.activity))
        app.waitFor {
            nfc.isInReaderMode == reader && (ShadowCardEmulation.getPreferredService() != null) == card &&
                (Robolectric.setupService(TapApduService::class.java).session.card != null) == card
        }
    }

    @Test
    fun swappingRolesAndLeavingTurnTheOldModeOff() {
        app.newSelf("杨明", male = true)
        openTapAsReader()
        // As reader, reader mode is on and no card is active.
        waitNfc(reader = true, card = false)
        app.onNodeWithText("交换连接方式").performClick()
        waitNfc(reader = false, card = true)
        app.onNodeWithText("交换连接方式").performClick()
        waitNfc(reader = true, card = false)
        app.onNodeWithText("交换连接方式").performClick()
        // The role is swapped to card, then the page is left; reader mode and card must both end
        // up off.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitForText("结为夫妻")
        waitNfc(reader = false, card = false)
    }

    @Test
    fun twoHusbandsAreRejectedOnBothPhones() {
        val b = phoneB()
        // Both phones hold a male self.
        b.family("王强", Gender.MALE)
        app.newSelf("杨明" + "远".repeat(90), male = true)
        openTapAsReader()
        b.waitAsCard(app)
        val sent = mutableListOf<ByteArray>()
        app.touch(b, sent)
        app.waitForText("碰一碰结为夫妻需要一男一女", timeoutMs = 60_000)
        app.waitFor { b.vm.ui.value.stage == Stage.ERROR }
        assertEquals("碰一碰结为夫妻需要一男一女", b.vm.ui.value.error)
        // A's long name makes its HELLO longer than 255 bytes: PUT_HELLO carries it with an extended Lc.
        val hello = sent.first { it[1] == TapProtocol.INS_PUT_HELLO }
        // A zero byte after the four header bytes marks an extended Lc. The next two bytes, padded
        // to four for readInt4, give the data length: the whole APDU minus 7 (4 header bytes and 3
        // length bytes).
        assertEquals(listOf(0, hello.size - 7), listOf(hello[4].toInt(), TapProtocol.readInt4(byteArrayOf(0, 0, hello[5], hello[6]), 0)))
    }

    @Test
    fun relativesExchangeImportsThePeopleChosen() {
        val b = phoneB()
        b.family("王芳", Gender.FEMALE, Triple("王建", Gender.MALE, RelationshipType.PARENT))
        app.newSelf("杨明", male = true)
        nfcOn()
        openTap()
        app.waitForText("改为互加亲人")
        // Switches to the relatives mode before choosing the reader role. The scope list has to be
        // confirmed before the tap page waits for contact.
        app.onNodeWithText("改为互加亲人").performClick()
        app.onNodeWithText("我来读卡").performClick()
        app.waitForText("选择要发给对方的家人")
        app.onNodeWithText("确定").performClick()
        app.waitForText("请把手机背面贴到对方手机背面")
        b.waitAsCard(app, kind = 1)
        app.touch(b)

        // 王芳 is new here: she is my wife; of her family, bring her father too.
        app.waitForText("王芳 是你家里的谁？", timeoutMs = 60_000)
        app.onNodeWithText("杨明", substring = true).performClick()
        // 王芳 is placed as the wife of A's self. Her father 王建 is chosen as well, so two people are
        // added and A's home shows 岳父.
        app.onNodeWithText("妻子").performClick()
        app.waitForText("王建", substring = true)
        app.onNodeWithText("王建", substring = true).performClick()
        app.onNodeWithText("下一步").performClick()
        app.waitForText("确认合并")
        app.onNodeWithText("确认合并").performSemanticsAction(SemanticsActions.OnClick)
        app.waitForText("已把对方带来的 2 位家人加进你的家庭")
        finishToHome()
        app.waitForText("岳父")
    }
}
