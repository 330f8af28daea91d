/*
 * Both phones run decide on their own and the peer's HELLO, plus the local pairing record. The
 * checks run in a fixed order, and the first match wins. The order is mode, then rehearsal, then
 * whether either side has a pairing id, whether the ids match, whether the peer's self changed,
 * and finally whether both want an update. A fresh pairing id is derived from the two session
 * nonces and is only used when there is no shared pairing yet or the pairings disagree.
 */
package io.github.ixveren.jiarenxia.domain.merge

import io.github.ixveren.jiarenxia.nfc.TapProtocol

/** 双方 HELLO 协商出的这次碰一碰要做什么；两端各算一遍，结果相同。 */
sealed class TapNegotiation {
    /** 双方都选了互加亲人。 */
    data object Relatives : TapNegotiation()
    /** 一方结为夫妻、一方互加亲人。 */
    data object ModeMismatch : TapNegotiation()
    /** 任一方打开了演练：只放仪式，不写资料。 */
    data object Rehearsal : TapNegotiation()
    /** 配对相同，但对方手机上的“我”不是配对时的那个人。 */
    data object PeerChanged : TapNegotiation()
    /** 同一对再碰：不是双方都要更新时只放纪念仪式。 */
    data class Memorial(val ownWantsUpdate: Boolean, val peerWantsUpdate: Boolean) : TapNegotiation()
    /** 同一对再碰，双方都打开了“更新家人资料”。 */
    data class Update(val pairingId: String) : TapNegotiation()
    /** 双方都没有配对：首次合并；[confirmSpouse] 是本机已录入、要人工确认的配偶名。 */
    data class FirstMerge(val pairingId: String, val confirmSpouse: String?) : TapNegotiation()
    /** 配对记录不一致；确认后按 [resolvablePairingId] 重新配对。 */
    data class PairMismatch(val resolvablePairingId: String?, val kind: Kind) : TapNegotiation() {
        /** DIFFERENT：两边各有配对但不同；ONE_SIDED：只有一边有配对。 */
        enum class Kind { DIFFERENT, ONE_SIDED }
    }
}

object TapNegotiator {
    fun decide(
        own: TapProtocol.Hello,
        peer: TapProtocol.Hello,
        pairing: SpousePairing?,
        selfSpouseName: String?,
    ): TapNegotiation {
        // Checked first, so a mode mismatch is reported even in rehearsal.
        if (own.kind != peer.kind) return TapNegotiation.ModeMismatch
        if (own.kind == TapProtocol.KIND_RELATIVES) return TapNegotiation.Relatives
        if (own.rehearsal || peer.rehearsal) return TapNegotiation.Rehearsal
        // Ids are compared in hex form; the same hex string becomes the pairing id in Update.
        val ownId = own.pairingId?.let { TapProtocol.toHex(it) }
        val peerId = peer.pairingId?.let { TapProtocol.toHex(it) }
        val fresh = TapProtocol.derivePairingId(own.sessionNonce, peer.sessionNonce)
        return when {
            ownId == null && peerId == null -> TapNegotiation.FirstMerge(fresh, selfSpouseName)
            // Reached when at least one side has an id and the two differ. Both present gives
            // DIFFERENT; only one present gives ONE_SIDED.
            ownId != peerId -> TapNegotiation.PairMismatch(
                fresh,
                if (ownId != null && peerId != null) TapNegotiation.PairMismatch.Kind.DIFFERENT
                else TapNegotiation.PairMismatch.Kind.ONE_SIDED,
            )
            // Only reached with matching non-null ids; an empty stored peerSelfId or no local
            // pairing skips this check.
            pairing != null && pairing.peerSelfId.isNotEmpty() && peer.selfId != pairing.peerSelfId ->
                TapNegotiation.PeerChanged
            // ownId cannot be null here: both-null returned earlier, and here the two ids are
            // equal.
            own.wantUpdate && peer.wantUpdate -> TapNegotiation.Update(ownId!!)
            else -> TapNegotiation.Memorial(own.wantUpdate, peer.wantUpdate)
        }
    }
}
