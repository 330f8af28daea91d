package io.github.ixveren.jiarenxia.tap

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import io.github.ixveren.jiarenxia.AppRule
import io.github.ixveren.jiarenxia.fillPerson
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.stubs.OtherPhone
import io.github.ixveren.jiarenxia.ui.tap.TapUiState
import io.github.ixveren.jiarenxia.waitForText
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/** The IsoDep phone A's reader sees: every APDU travels over [link] to the other phone. */
@Implements(IsoDep::class)
class LinkedIsoDep : ShadowIsoDep() {
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = link!!.transceive(data)

    companion object {
        var link: TapProtocol.ApduTransport? = null
    }
}

/** This phone has NFC, switched on, with card emulation. */
fun nfcOn() {
    ShadowNfcAdapter.setNfcHardwareExists(true)
    val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
    shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true)
}

/**
 * The two phones touch: A's reader mode finds B's card; the APDUs A sends are kept in [sent]. With [busyCard],
 * the main thread is held from A's first data frame until A's DONE has reached B: B takes the data in after DONE.
 */
fun AppRule.touch(b: OtherPhone, sent: MutableList<ByteArray> = mutableListOf(), busyCard: Boolean = false) {
    val done = CountDownLatch(1)
    LinkedIsoDep.link = TapProtocol.ApduTransport {
        if (busyCard && it[1] == TapProtocol.INS_PUT_DATA && sent.none { a -> a[1] == it[1] }) {
            Handler(Looper.getMainLooper()).post { done.await(30, TimeUnit.SECONDS) }
        }
        sent += it
        b.link.transceive(it).also { _ -> if (it[1] == TapProtocol.INS_DONE) done.countDown() }
    }
    val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
        .invoke(null, byteArrayOf(1), intArrayOf(3 /* ISO_DEP */), arrayOf(Bundle()), 0L) as Tag
    runOnUiThread { shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag) }
}

/** Creates "我" on phone A through the welcome page, then leaves the onboarding page for home. */
fun AppRule.newSelf(name: String, male: Boolean) {
    waitForText("新建家庭")
    onNodeWithText("新建家庭").performClick()
    fillPerson(name, if (male) "男" else "女")
    waitForText("完成")
    onNodeWithText("完成").performClick()
    waitForText(name)
}

/** Phone B's family: "我" (made once) and relatives given as (name, gender, relation to 我). */
fun OtherPhone.family(self: String, selfGender: Gender, vararg rel: Triple<String, Gender, RelationshipType>): Person = runBlocking {
    val me = db.familyDao().self() ?: Person(name = self, gender = selfGender, isSelf = true).also { db.familyDao().upsertPerson(it) }
    rel.forEach { (name, g, type) ->
        val p = Person(name = name, gender = g)
        db.familyDao().upsertPerson(p)
        db.familyDao().upsertRelationship(Relationship(sourcePersonId = p.id, targetPersonId = me.id, type = type))
    }
    me
}

/** Waits for phone B, whose coroutines run on the main looper that only idling moves. */
fun AppRule.waitFor(condition: () -> Boolean) = waitUntil(60_000) { waitForIdle(); condition() }

/** Phone B's user opens the tap page as the card side, as B's own page would. */
fun OtherPhone.waitAsCard(app: AppRule, kind: Byte = 0) {
    vm.checkNfc(supported = true, enabled = true, hce = true)
    app.waitFor { vm.ui.value.roleReady }
    if (kind != vm.ui.value.tapKind) vm.chooseKind(kind)
    vm.chooseRole(false)
    if (kind == 1.toByte()) {
        app.waitFor { vm.ui.value.scopeItems.isNotEmpty() }
        vm.confirmScope()
    }
    app.waitFor { vm.ui.value.stage == TapUiState.Stage.WAITING }
    vm.activateCard()
}
