/*
 * Checks TapNegotiator.decide, which each phone runs with its own Hello first, the peer's Hello
 * second, its own stored SpousePairing and an optional spouse name. Most cases call it from both
 * sides through both() and compare the two outcomes. The cases cover a first merge, repeat taps
 * under a saved pairing (memorial or update), and the outcomes for mismatched modes, rehearsal, a
 * changed peer and mismatched pairing ids.
 */
package io.github.ixveren.jiarenxia.domain.merge

import io.github.ixveren.jiarenxia.domain.merge.TapNegotiation.PairMismatch.Kind
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.nfc.TapProtocol.Hello
import org.junit.Assert.assertEquals
import org.junit.Test

class TapNegotiatorTest {
    /**
     * Sixteen bytes, all 7. pidHex is their hex form, which serves as the saved pairing's id, so a
     * Hello carrying pid matches that pairing.
     */
    private val pid = ByteArray(16) { 7 }
    private val pidHex = TapProtocol.toHex(pid)
    /**
     * The saved pairing as the husband's phone holds it. For the wife's side, pb copies it with
     * peerSelfId set to "husband".
     */
    private val pairing = SpousePairing(pidHex, "wife", "wife", emptyMap(), null)
    /**
     * selfId fills both the positional argument and the selfId field. A null pairing means the
     * Hello carries no pairing id.
     */
    private fun hello(selfId: String, pairing: ByteArray? = null, kind: Byte = 0, rehearsal: Boolean = false, update: Boolean = false) =
        Hello(0, selfId, 0, 1, null, rehearsal = rehearsal, selfId = selfId, pairingId = pairing, wantUpdate = update, kind = kind)

    /**
     * Runs the rule once from each phone, swapping which Hello counts as its own and giving each
     * phone its own pairing.
     */
    private fun both(a: Hello, b: Hello, pa: SpousePairing?, pb: SpousePairing?) =
        TapNegotiator.decide(a, b, pa, null) to TapNegotiator.decide(b, a, pb, null)

    @Test
    fun bothPhonesReachTheSameDecision() {
        val a = hello("husband"); val b = hello("wife")
        val (da, db) = both(a, b, null, null)
        // Each side passes its own Hello first, yet both must yield the same pairingId, derived
        // from the two session nonces.
        assertEquals(TapProtocol.derivePairingId(a.sessionNonce, b.sessionNonce), (da as TapNegotiation.FirstMerge).pairingId)
        assertEquals(da, db)
        assertEquals("李雪", (TapNegotiator.decide(a, b, null, "李雪") as TapNegotiation.FirstMerge).confirmSpouse)

        val pb = pairing.copy(peerSelfId = "husband")
        // Only the wife asks to update, so both sides get Memorial, with the two flags swapped
        // between the phones.
        assertEquals(TapNegotiation.Memorial(false, true) to TapNegotiation.Memorial(true, false),
            both(hello("husband", pid), hello("wife", pid, update = true), pairing, pb))
        // When both ask to update, each phone gets Update naming the saved pairing id.
        assertEquals(TapNegotiation.Update(pidHex) to TapNegotiation.Update(pidHex),
            both(hello("husband", pid, update = true), hello("wife", pid, update = true), pairing, pb))
    }

    @Test
    fun mismatchesAndSpecialModes() {
        assertEquals(TapNegotiation.ModeMismatch, TapNegotiator.decide(hello("a"), hello("b", kind = 1), null, null))
        assertEquals(TapNegotiation.Relatives, TapNegotiator.decide(hello("a", kind = 1), hello("b", kind = 1), null, null))
        assertEquals(TapNegotiation.Rehearsal, TapNegotiator.decide(hello("a", pid), hello("b", rehearsal = true), pairing, null))
        // The peer carries the saved pairing id but a selfId other than the stored peer's.
        assertEquals(TapNegotiation.PeerChanged, TapNegotiator.decide(hello("a", pid), hello("other", pid), pairing, null))
        val one = TapNegotiator.decide(hello("a", pid), hello("wife"), pairing, null) as TapNegotiation.PairMismatch
        assertEquals(Kind.ONE_SIDED, one.kind)
        // The peer sends a sixteen-byte id that differs from pid, rather than none as in the
        // ONE_SIDED case.
        val diff = TapNegotiator.decide(hello("a", pid), hello("wife", ByteArray(16)), pairing, null) as TapNegotiation.PairMismatch
        assertEquals(Kind.DIFFERENT, diff.kind)
    }
}
