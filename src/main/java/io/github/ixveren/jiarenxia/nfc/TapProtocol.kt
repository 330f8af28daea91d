/*
 * Defines the APDU protocol two phones use over NFC: one side runs TapCard as a host-emulated card
 * that answers commands, and the other drives TapReader through an ApduTransport. SELECT opens or
 * resumes a card session and returns the card's HELLO. PUT_HELLO then sends the reader's HELLO,
 * and STATUS is polled to swap both states, which together decide whether data may move. PUT_DATA
 * and GET_DATA carry pack() output in blocks of at most 240 bytes, each tagged with its byte
 * offset, so an interrupted transfer can continue, and DONE closes the exchange. The shared
 * helpers for big-endian integers, hex, truncated UTF-8 and SHA-256 framing are used by both
 * sides.
 */
package io.github.ixveren.jiarenxia.nfc

import io.github.ixveren.jiarenxia.BuildConfig
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.jvm.Volatile

/**
 * NFC 碰一碰 APDU 协议。
 *
 * 帧：SELECT AID / CLA 0x80 INS P1 P2 Lc + data（data 超 255 字节时 Lc 为扩展形式 00 + 2 字节）。
 * 状态字：9000 成功，6A82 未找到，6985 不允许，6A84 参数错误，6F00 中止。
 * 分块：每块最多 MAX_BLOCK 字节；包 = [长度(4B) | SHA-256(plain)(32B) | plain]。
 */
object TapProtocol {
    /**
     * Built when the object initializes; aidFromHex throws if the build-time hex string is
     * malformed, so in that case the first use of TapProtocol fails.
     */
    val AID = aidFromHex(BuildConfig.TAP_AID)
    /**
     * Every command except SELECT must start with this CLA; TapCard.handle answers anything else
     * with 6A82.
     */
    const val CLA: Byte = 0x80.toByte()
    const val INS_STATUS: Byte = 0x20.toByte()
    const val INS_PUT_DATA: Byte = 0x30.toByte()
    const val INS_GET_DATA: Byte = 0x40.toByte()
    const val INS_PUT_HELLO: Byte = 0x10.toByte()
    const val INS_DONE: Byte = 0x50.toByte()

    /**
     * Status words are appended as the last two bytes of each TapCard response; sw() and
     * TapReader.ok read them back from the end of the array.
     */
    val SW_OK = byteArrayOf(0x90.toByte(), 0x00.toByte())
    val SW_NOT_FOUND = byteArrayOf(0x6A.toByte(), 0x82.toByte())
    val SW_NOT_ALLOWED = byteArrayOf(0x69.toByte(), 0x85.toByte())
    val SW_WRONG = byteArrayOf(0x6A.toByte(), 0x84.toByte())
    val SW_ABORT = byteArrayOf(0x6F.toByte(), 0x00.toByte())  // 拒收/中止

    /** 状态机值，写入 STATUS 命令 [own_status, code]。 */
    const val STATUS_WAIT: Byte = 0
    const val STATUS_READY: Byte = 1
    const val STATUS_CONFIRM: Byte = 2
    const val STATUS_CANCEL: Byte = 3
    const val STATUS_REJECT: Byte = 4
    const val STATUS_NEED_CONFIRM: Byte = 5

    /** DateWire.kind 取值。 */
    const val DATE_WEDDING = 0
    const val DATE_LICENSE = 1
    const val DATE_DATING = 2

    /** 单包负载上限，超出拒收。 */
    const val MAX_PAYLOAD = 2 * 1024 * 1024
    /**
     * With the 4-byte offset in front, a PUT_DATA body is at most 244 bytes, which stays within
     * the one-byte Lc form of apdu.
     */
    const val MAX_BLOCK = 240

    /** HELLO 首字节版本号；不等即拒收。 */
    const val HELLO_VERSION = 4

    /** 拒收原因码，写进 STATUS 第 2 字节。 */
    const val REJECT_GENDER: Byte = 0x01
    const val REJECT_SELF_SPOUSE: Byte = 0x02
    const val REJECT_PEER_SPOUSE: Byte = 0x03
    const val REJECT_NOT_SPOUSE: Byte = 0x04
    const val REJECT_PAIR_MISMATCH: Byte = 0x05
    const val REJECT_MODE_MISMATCH: Byte = 0x06

    /** 单端会话 TTL：超过即视为废会话，下一帧 SELECT 起新会话。 */
    const val SESSION_TTL_MS: Long = 120_000L
    /** pairing_id / session_nonce 长度（字节）。 */
    const val PAIRING_ID_BYTES = 16

    /** APDU 收发抽象。 */
    fun interface ApduTransport {
        /**
         * Implementations return the full response, data followed by the two status bytes;
         * TapReader parses every reply assuming that layout.
         */
        fun transceive(cmd: ByteArray): ByteArray
    }

    /**
     * 单次 NFC 会话失败；sw 为对端状态字（无则 0）。
     */
    class TapFail(msg: String, val sw: Int = 0) : Exception(msg)

    /** KIND_* 写在 HELLO 末字节；缺该字段时按 0 = spouse。 */
    const val KIND_SPOUSE: Byte = 0
    const val KIND_RELATIVES: Byte = 1

    /** 日期字段：kind=DATE_*；公历/农历/闰月。 */
    data class DateWire(val kind: Int, val year: Int, val month: Int, val day: Int, val lunar: Boolean, val leapMonth: Boolean) {
        /** 同日定义：kind/y/m/d + 历法/闰月要一致。 */
        fun sameAs(other: DateWire) = kind == other.kind && year == other.year && month == other.month && day == other.day && lunar == other.lunar && leapMonth == other.leapMonth
    }

    /**
     * HELLO（SELECT 响应 / PUT_HELLO 数据）：[version(1B) | sessionId(4B) | name_len(1B) | name | gender(1B) |
     * family_count(2B) | flags(1B) | clockMillis(8B) | selfId_len(1B) | selfId | spouse_present(1B) [| spouse_len(1B) | spouse] |
     * pairing_present(1B) [| pairingId(16B)] | sessionNonce(16B) | dates_count(1B) | dates(每条 7B) | words_len(1B) | words | kind(1B)]。
     */
    data class Hello(
        val sessionId: Int,
        val name: String,
        val gender: Byte,
        val familyCount: Int,
        val spouseName: String?,
        val rehearsal: Boolean = false,
        val clockMillis: Long = 0L,
        val selfId: String = "",
        val pairingId: ByteArray? = null,
        val sessionNonce: ByteArray = Random16.next(),
        val wantUpdate: Boolean = false,
        val dates: List<DateWire> = emptyList(),
        val weddingWords: String = "",
        // 关系类别：KIND_SPOUSE / KIND_RELATIVES。
        val kind: Byte = KIND_SPOUSE,
    ) {
        /** 按上述布局编码；字符串各截到 ≤255 字节 UTF-8。 */
        fun encode(): ByteArray {
            // Truncating to 255 keeps each length prefix within one byte, which decode reads back
            // with `and 0xff`.
            val nameB = truncUtf8(name, 255)
            val spB = spouseName?.let { truncUtf8(it, 255) } ?: ByteArray(0)
            val selfIdB = truncUtf8(selfId, 255)
            val bo = ByteArrayOutputStream()
            bo.write(HELLO_VERSION)                        // [0]
            bo.write(int4(sessionId))                      // [1..5]
            bo.write(nameB.size); bo.write(nameB)          // [5]
            bo.write(gender.toInt())                       // [name_end]
            // family_count u16 大端
            bo.write((familyCount shr 8) and 0xff); bo.write(familyCount and 0xff)
            // rehearsal bit0 + want_update bit1
            val flags = (if (rehearsal) 1 else 0) or (if (wantUpdate) 2 else 0)
            bo.write(flags)
            bo.write(int8(clockMillis))
            bo.write(selfIdB.size); bo.write(selfIdB)
            bo.write(if (spouseName != null) 1 else 0)
            if (spouseName != null) { bo.write(spB.size); bo.write(spB) }
            bo.write(if (pairingId != null) 1 else 0)
            // copyOf(16) pads shorter arrays with zeros and cuts longer ones, so the pairing and
            // nonce fields always take exactly 16 bytes, the fixed width decode expects.
            pairingId?.let { bo.write(it.copyOf(PAIRING_ID_BYTES)) }
            bo.write(sessionNonce.copyOf(PAIRING_ID_BYTES))
            // dates_count(1) + count*7
            bo.write(dates.size)
            dates.forEach {
                bo.write(it.kind)
                bo.write((it.year shr 8) and 0xff); bo.write(it.year and 0xff)
                bo.write(it.month); bo.write(it.day)
                bo.write(if (it.lunar) 1 else 0)
                bo.write(if (it.leapMonth) 1 else 0)
            }
            // weddingWords
            val wordsB = truncUtf8(weddingWords, 255)
            bo.write(wordsB.size); bo.write(wordsB)
            // kind trailer
            bo.write(kind.toInt())
            return bo.toByteArray()
        }

        companion object {
            /** 解析 HELLO；版本不符或数据截断返回 null，可选尾部字段缺失时取默认值。 */
            fun decode(b: ByteArray): Hello? = runCatching {
                // Reading past the end anywhere in this block throws, and runCatching turns that
                // into null; this `return null` leaves decode directly on a version mismatch.
                if (b[0] != HELLO_VERSION.toByte()) return null
                var i = 1
                val sid = readInt4(b, i); i += 4
                // Fields through the spouse entry are mandatory: if the array ends earlier, an
                // index goes out of range and the whole decode yields null.
                val nl = b[i++].toInt() and 0xff
                val name = String(b, i, nl, Charsets.UTF_8); i += nl
                val g = b[i++]
                val fc = ((b[i++].toInt() and 0xff) shl 8) or (b[i++].toInt() and 0xff)
                val flags = b[i++].toInt() and 0xff
                val clk = readInt8(b, i); i += 8
                val selfIdLen = b[i++].toInt() and 0xff
                val selfId = String(b, i, selfIdLen, Charsets.UTF_8); i += selfIdLen
                val present = b[i++].toInt() and 0xff
                val sp = if (present == 1) {
                    val spouseLen = b[i++].toInt() and 0xff
                    String(b, i, spouseLen, Charsets.UTF_8).also { i += spouseLen }
                } else null
                // pairing_id
                val pidFlag = if (i < b.size) b[i++].toInt() and 0xff else 0
                val pairingId = if (pidFlag == 1) {
                    b.copyOfRange(i, i + PAIRING_ID_BYTES).also { i += PAIRING_ID_BYTES }
                } else null
                // nonce
                val sessionNonce = if (i + PAIRING_ID_BYTES <= b.size) {
                    b.copyOfRange(i, i + PAIRING_ID_BYTES).also { i += PAIRING_ID_BYTES }
                } else ByteArray(0)
                // dates
                val dates = mutableListOf<DateWire>()
                if (i < b.size) {
                    val n = b[i++].toInt() and 0xff
                    repeat(n) {
                        // Once fewer than 7 bytes remain, every later iteration fails this same
                        // check, so a cut-off date list keeps only the complete entries.
                        if (i + 7 > b.size) return@repeat
                        val dk = b[i++].toInt() and 0xff
                        val dy = ((b[i++].toInt() and 0xff) shl 8) or (b[i++].toInt() and 0xff)
                        val dm = b[i++].toInt() and 0xff
                        val dd = b[i++].toInt() and 0xff
                        val dl = b[i++] != 0.toByte()
                        val dlm = b[i++] != 0.toByte()
                        dates.add(DateWire(dk, dy, dm, dd, dl, dlm))
                    }
                }
                // weddingWords
                var words = ""
                if (i < b.size) {
                    val wl = b[i++].toInt() and 0xff
                    // A words length that runs past the buffer leaves words empty instead of
                    // failing.
                    if (i + wl <= b.size) {
                        words = String(b, i, wl, Charsets.UTF_8); i += wl
                    }
                }
                // kind
                val kind = if (i < b.size) b[i] else KIND_SPOUSE
                // Bit 0 of flags becomes rehearsal and bit 1 becomes wantUpdate, mirroring encode.
                Hello(sid, name, g, fc, sp, (flags and 1) != 0, clk, selfId,
                    pairingId,
                    sessionNonce,
                    (flags and 2) != 0,
                    dates, words, kind)
            }.getOrNull()
        }
    }

    // ====== APDU 工具 ======

    internal fun aidFromHex(hex: String): ByteArray {
        // Example: "0A1B" becomes [0x0A, 0x1B]; an odd length or any non-hex character throws
        // IllegalArgumentException naming the string.
        require(hex.length % 2 == 0 && hex.all { it in "0123456789abcdefABCDEF" }) { "invalid TAP_AID: $hex" }
        return ByteArray(hex.length / 2) {
            hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }
    }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /**
     * Example: a response ending 6A 82 gives 0x6A82. Fewer than two bytes gives 0, the same value
     * TapFail uses when there is no status word.
     */
    fun sw(r: ByteArray): Int =
        if (r.size < 2) 0
        else ((r[r.size - 2].toInt() and 0xff) shl 8) or (r[r.size - 1].toInt() and 0xff)

    /** pairing_id = 两个 nonce 按无符号字典序排好（小者在前）拼接后取 SHA-256 前 16 字节的 hex。双方各算一遍，字面相同即同一会话。 */
    fun derivePairingId(nonceA: ByteArray, nonceB: ByteArray): String {
        // Returns true when x sorts first. Bytes are masked with 0xff so 0x80 sorts after 0x7F,
        // and when one array is a prefix of the other, the shorter comes first.
        val ord = { x: ByteArray, y: ByteArray ->
            var i = 0; var lt = false
            while (i < minOf(x.size, y.size)) {
                val d = (x[i].toInt() and 0xff) - (y[i].toInt() and 0xff)
                if (d != 0) { lt = d < 0; break }; i++
            }
            if (i == minOf(x.size, y.size)) x.size <= y.size else lt
        }
        // The ordering makes the result independent of argument order: (A=[0x02], B=[0x01]) and
        // (A=[0x01], B=[0x02]) both hash 01 02, so each phone gets the same id from its own nonce
        // and the peer's.
        val (lo, hi) = if (ord(nonceA, nonceB)) nonceA to nonceB else nonceB to nonceA
        // Keeps the first 16 of the 32 digest bytes, which toHex turns into a 32-character
        // lowercase string.
        return toHex(sha256(lo + hi).copyOf(PAIRING_ID_BYTES))
    }

    /**
     * Each byte is masked before formatting, so negative bytes still print as two digits; for
     * example -1 becomes "ff".
     */
    fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Inverse of toHex. An odd length, or any character that is not a hex digit, makes the whole
     * call return null through the non-local return inside the array initializer.
     */
    fun fromHex(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        return ByteArray(s.length / 2) { i ->
            val hi = Character.digit(s[i * 2], 16)
            val lo = Character.digit(s[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) return null
            ((hi shl 4) or lo).toByte()
        }
    }

    /** 把字符串截到 ≤maxBytes 的 UTF-8 字节，不会切坏多字节字符。 */
    fun truncUtf8(s: String, maxBytes: Int): ByteArray {
        val bo = ByteArrayOutputStream()
        // Works one Char at a time and stops at the first one that does not fit, even if a later
        // one would. Example: "你好" with maxBytes 5 keeps only the 3 bytes of the first character,
        // because adding the second would reach 6.
        for (ch in s) {
            val nb = ch.toString().toByteArray(Charsets.UTF_8)
            if (bo.size() + nb.size > maxBytes) break
            bo.write(nb)
        }
        return bo.toByteArray()
    }

    /**
     * Big-endian: int4(300) is 00 00 01 2C, and readInt4 on those bytes gives 300 again; masking
     * each byte on read stops sign bits from spreading.
     */
    fun int4(v: Int): ByteArray = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    fun readInt4(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xff) shl 24) or ((b[off + 1].toInt() and 0xff) shl 16) or
            ((b[off + 2].toInt() and 0xff) shl 8) or (b[off + 3].toInt() and 0xff)
    /**
     * Uses the same big-endian layout over 8 bytes, for clockMillis in HELLO and startAt in DONE.
     */
    fun int8(v: Long): ByteArray = byteArrayOf(
        (v shr 56).toByte(), (v shr 48).toByte(), (v shr 40).toByte(), (v shr 32).toByte(),
        (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte()
    )
    fun readInt8(b: ByteArray, off: Int): Long =
        ((b[off].toLong() and 0xff) shl 56) or ((b[off + 1].toLong() and 0xff) shl 48) or
            ((b[off + 2].toLong() and 0xff) shl 40) or ((b[off + 3].toLong() and 0xff) shl 32) or
            ((b[off + 4].toLong() and 0xff) shl 24) or ((b[off + 5].toLong() and 0xff) shl 16) or
            ((b[off + 6].toLong() and 0xff) shl 8) or (b[off + 7].toLong() and 0xff)

    /**
     * Header is CLA 0x80, INS, then P1 and P2 as zero, with no Le. Example: 10 data bytes give Lc
     * 0A, while 300 give 00 01 2C; TapCard.handle spots the second form by the zero at index 4.
     */
    fun apdu(ins: Byte, data: ByteArray = ByteArray(0)): ByteArray =
        byteArrayOf(CLA, ins, 0x00, 0x00) +
            (if (data.size > 255) byteArrayOf(0, (data.size shr 8).toByte(), data.size.toByte()) else byteArrayOf(data.size.toByte())) + data

    /**
     * ISO 7816 SELECT by name (CLA 00, INS A4, P1 04, P2 00) with Lc equal to the AID length;
     * TapCard.handle matches this header and then the AID bytes starting at index 5.
     */
    fun selectApdu(): ByteArray =
        byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID

    /** 包 = [T(4B) | SHA-256(plain)(32B) | plain]。对端收完即可校验。 */
    fun pack(data: ByteArray): ByteArray = int4(data.size) + sha256(data) + data

    /** 解包 + 重算 SHA 校验；不匹配返回 null（宁可空也不交乱码）。 */
    fun unpack(buf: ByteArray, size: Int): ByteArray? {
        // Requires at least the 36-byte header of length plus digest. Example: T = 100 needs size
        // ≥ 136; the plain data is bytes 36 to 135 and must hash to bytes 4 to 35.
        if (size < 36 || buf.size < size) return null
        val T = readInt4(buf, 0)
        if (T < 0 || T > MAX_PAYLOAD) return null
        if (size < T + 36) return null
        val plain = buf.copyOfRange(36, 36 + T)
        val sha = buf.copyOfRange(4, 36)
        return if (sha256(plain).contentEquals(sha)) plain else null
    }

    /** 16 字节随机数（sessionNonce 默认值）。 */
    private object Random16 {
        /**
         * Each call fills 16 bytes from a new SecureRandom, so every Hello built without an
         * explicit nonce gets its own.
         */
        fun next(): ByteArray = ByteArray(PAIRING_ID_BYTES).also { SecureRandom().nextBytes(it) }
    }

    // ====== TapCard：HCE 服务端状态机 ======

    /**
     * HCE 服务端状态机。每次 NFC 会话（SELECT 起）维护 sessionId / peerHello / peerBuf。
     */
    class TapCard(
        private val isActive: () -> Boolean,
        private val clock: () -> Long,
        private val ownHello: () -> Hello,
        private val ownPayload: () -> ByteArray,   // 预组好的 pack() 输出
        private val ownStatus: () -> Byte,
        private val onPeerHello: (Hello) -> Unit,
        private val onPeerPayload: (ByteArray) -> Unit,
        private val onNewSession: () -> Unit = {},    // 新 sessionId 起时回调
        private val onPeerCancel: () -> Unit = {},    // 对端取消
        private val onPeerReject: (reason: Byte) -> Unit = {},  // 对端拒绝：携拒原因码
        private val onPeerStatus: (status: Byte, code: Byte) -> Unit = { _, _ -> }, // STATUS 透传
        private val onPeerDone: (startAt: Long?) -> Unit = {}, // 收到 DONE，带读端 startAt（无则 null）
        private val onLinkLost: () -> Unit = {},      // 链路断开
    ) {
        // 0 means no session; only SELECT and reset change it.
        var session = 0; private set
        private var peerHello: Hello? = null
        var peerStatus: Byte = STATUS_WAIT; private set
        var peerCode: Byte = 0; private set
        // 为真时双方到 READY 即可交换；跨线程读写，故 @Volatile。
        @Volatile var exchangeBeforeConfirm = false
        private var bornAt = 0L        // 当前 session 生成时间戳，超 TTL 自动作废
        // peerBuf holds PUT_DATA chunks including the 36-byte pack header; its size is both the
        // next offset expected and the count reported in STATUS replies.
        private var peerBuf = ByteArray(0); private var peerDone = false

        /**
         * 是否允许交换资料。双方均到 STATUS_CONFIRM 才放行；
         * [exchangeBeforeConfirm] 为真时双方均到 READY 或 CONFIRM 即可。
         */
        fun exchangeAllowed(): Boolean {
            // Example: own READY with peer CONFIRM gives false by default and true when
            // exchangeBeforeConfirm is set; WAIT, CANCEL, REJECT or NEED_CONFIRM on either side
            // always gives false.
            val a = ownStatus(); val b = peerStatus
            val okA = a == STATUS_READY || a == STATUS_CONFIRM
            val okB = b == STATUS_READY || b == STATUS_CONFIRM
            if (!(okA && okB)) return false
            return if (exchangeBeforeConfirm) true else (a == STATUS_CONFIRM && b == STATUS_CONFIRM)
        }

        /** 链路断开：回调 onLinkLost，不清会话（超 TTL 后由 SELECT 重建）。 */
        fun onDeactivated() { onLinkLost() }

        /** 清空会话，下次 SELECT 起新 sessionId。 */
        fun reset() { session = 0; bornAt = 0; peerHello = null; peerStatus = STATUS_WAIT; peerCode = 0; peerBuf = ByteArray(0); peerDone = false }

        /** 主入口：处理一条 APDU 命令，返回响应（[data][sw_hi][sw_lo]）。 */
        fun handle(cmd: ByteArray): ByteArray {
            // While inactive, every command, SELECT included, gets a bare 6A82.
            if (!isActive()) return SW_NOT_FOUND
            // SELECT
            if (cmd.size >= AID.size + 5 && cmd[0] == 0x00.toByte() && cmd[1] == 0xA4.toByte() &&
                cmd.copyOfRange(5, 5 + AID.size).contentEquals(AID)
            ) {
                // 未起会话或已超 TTL：重建会话。
                if (session == 0 || clock() - bornAt > SESSION_TTL_MS) {
                    // A SELECT within the TTL keeps session, peer state and peerBuf, so a reader
                    // that reconnects continues where it stopped. Example: bornAt 1000 and clock
                    // 121001 differ by 120001, which is over 120000, so the session is rebuilt.
                    reset(); session = SecureRandom().nextInt(); bornAt = clock()
                    onNewSession()
                }
                // The HELLO always carries the current sessionId and this side's clock at reply
                // time, whatever ownHello holds.
                return ownHello().copy(sessionId = session, clockMillis = clock()).encode() + SW_OK
            }
            if (cmd.size < 5 || cmd[0] != CLA) return SW_NOT_FOUND
            // SELECT 之外的命令都需要 SELECT 已建立 session，否则丢弃。
            if (session == 0) return SW_NOT_FOUND
            val ins = cmd[1]
            // Data starts after the one-byte Lc at index 5, or after the three-byte extended Lc at
            // index 7 when byte 4 is zero and more bytes follow, matching apdu.
            val data = cmd.copyOfRange(if (cmd[4] == 0.toByte() && cmd.size > 5) 7 else 5, cmd.size)
            return when (ins) {
                INS_PUT_HELLO -> {
                    // peerHello is overwritten even when decode fails, so a malformed PUT_HELLO
                    // clears any earlier HELLO and answers 6A84.
                    peerHello = Hello.decode(data)
                    val h = peerHello ?: return SW_WRONG
                    onPeerHello(h); SW_OK
                }
                INS_STATUS -> {
                    // 上报对端状态，并把原因码透传。
                    if (data.isNotEmpty()) { peerStatus = data[0]; peerCode = if (data.size > 1) data[1] else 0 }
                    // 终止态（取消 / 拒绝）：重置会话并回 SW_ABORT。
                    if (peerStatus == STATUS_CANCEL || peerStatus == STATUS_REJECT) {
                        // Status and code are saved before reset clears them, so the callbacks
                        // still see the reason; the 6F00 reply makes TapReader.status throw.
                        val ps = peerStatus; val pc = peerCode; reset()
                        return if (ps == STATUS_CANCEL) { onPeerCancel(); SW_ABORT } else { onPeerReject(pc); SW_ABORT }
                    }
                    // TapReader.status copies the 4-byte count at response index 2 into its sent
                    // field, which is how the reader learns where to continue.
                    onPeerStatus(peerStatus, peerCode)
                    // 回包：[own_status, own_code, 已收字节数 4B] + SW_OK。
                    byteArrayOf(ownStatus(), ownCode()) + int4(peerBuf.size) + SW_OK
                }
                INS_PUT_DATA -> {
                    if (!exchangeAllowed()) return SW_NOT_ALLOWED  // 未允许交换，不收资料
                    // Cmd: [chunk_T(4B) | chunk]。chunk_T 跟当前 peerBuf.size 必须相等，否则 SW_WRONG（防乱序）。
                    if (data.size < 4) return SW_WRONG
                    // Example: after two 240-byte chunks, peerBuf holds 480 bytes, so the next
                    // PUT_DATA must carry 480; resending an earlier chunk gets 6A84.
                    val t = readInt4(data, 0)
                    if (t < 0 || t > MAX_PAYLOAD) return SW_WRONG
                    if (t != peerBuf.size) return SW_WRONG
                    val chunk = data.copyOfRange(4, data.size)
                    // 上限：已收 + chunk 必须 ≤ MAX_PAYLOAD + 36（包头）；再多拒收。
                    if (peerBuf.size + chunk.size > MAX_PAYLOAD + 36) return SW_ABORT
                    peerBuf = peerBuf + chunk
                    // 首 4B = 负载长度，加 36B 包头 = 总长；收齐后 unpack 并回调。
                    if (peerBuf.size >= 4) {
                        // The length in the first 4 bytes decides completeness. Example: a length
                        // of 1000 completes once peerBuf reaches 1036 bytes, and only then is the
                        // digest checked.
                        val payloadT = readInt4(peerBuf, 0)
                        if (payloadT < 0 || payloadT > MAX_PAYLOAD) return SW_ABORT
                        if (peerBuf.size >= payloadT + 36) {
                            val plain = unpack(peerBuf, payloadT + 36)
                            if (plain == null) return SW_ABORT       // SHA 校验失败，拒收
                            // peerDone is set only here and cleared only by reset.
                            onPeerPayload(plain); peerDone = true
                        }
                    }
                    SW_OK
                }
                INS_GET_DATA -> {
                    if (!exchangeAllowed()) return SW_NOT_ALLOWED  // 未允许交换，不给资料
                    if (data.size < 4) return SW_WRONG
                    // The body is the reader's offset into ownPayload's pack output. Example: with
                    // 500 bytes, offsets 0, 240 and 480 return 240, 240 and 20 bytes; 500 or more
                    // gets 6A84, as does any offset when the payload is empty.
                    val off = readInt4(data, 0)
                    val full = ownPayload()
                    if (off < 0 || off >= full.size) return SW_WRONG
                    val end = minOf(off + MAX_BLOCK, full.size)
                    full.copyOfRange(off, end) + SW_OK
                }
                INS_DONE -> {
                    // data[0..7] = 读端传来的 startAt；不足 8 字节时回调 null。
                    onPeerDone(if (data.size >= 8) readInt8(data, 0) else null); SW_OK
                }
                else -> SW_NOT_FOUND
            }
        }

        /** 本端原因码，写进每条 STATUS 回包。 */
        var codeProvider: () -> Byte = { 0 }
        // Every STATUS reply calls codeProvider again, so replacing it changes the code from the
        // next reply on.
        private fun ownCode(): Byte = codeProvider()
    }

    // ====== TapReader：客户端驱动 ======

    /**
     * 读端（主动方）。一般用法：
     * 1. [connect] 拿到对端 HELLO（SELECT + PUT_HELLO）。
     * 2. 轮询 [status] 交换双方状态。
     * 3. [sendPayload] 推送资料包（pack 完整）。
     * 4. [recvPayload] 取对端资料包。
     * 5. [done] 通知对端完成。
     */
    class TapReader(
        private val link: ApduTransport,
        private val ownHello: Hello,
        private val ownPayload: () -> ByteArray,
        private val clock: () -> Long = { System.currentTimeMillis() },
    ) {
        // Set only in this class: peerHello by connect, peerPayload by a recvPayload that passed
        // the digest check.
        var peerHello: Hello? = null; private set
        var peerPayload: ByteArray? = null; private set
        // got and recvBuf persist across recvPayload calls, so after a TapFail a later call asks
        // for the next offset instead of starting again.
        private var got = 0          // 已 GET_DATA 收到的对端 payload 字节数
        // status() overwrites sent with the card's reported count, so sendPayload continues from
        // what the card actually holds.
        private var sent = 0         // ownPayload 已 PUT_DATA 发出的字节数
        private val recvBuf = ByteArrayOutputStream()

        /** 第一步：SELECT + PUT_HELLO。返回对端 Hello。 */
        fun connect(): Hello {
            val r = link.transceive(selectApdu())
            // Any reply not ending in 9000, including an inactive card's 6A82, becomes a TapFail
            // carrying that status word.
            if (!ok(r)) throw TapFail("对方未应答碰一碰", sw(r))
            // 首字节不是 HELLO_VERSION：版本不匹配。
            if (r.isNotEmpty() && r[0] != HELLO_VERSION.toByte()) throw TapFail("对方的家人侠版本不同，请两部手机都更新到最新版")
            val h = Hello.decode(r.copyOfRange(0, r.size - 2)) ?: throw TapFail("HELLO 解析失败")
            peerHello = h
            // Can exceed 255 bytes, in which case apdu switches to the extended Lc form.
            val pr = link.transceive(apdu(INS_PUT_HELLO, ownHello.copy(clockMillis = clock()).encode()))
            if (!ok(pr)) throw TapFail("PUT_HELLO 被拒", sw(pr))
            return h
        }

        /** 发 STATUS [own, code]，返回对端 (status, code)；并按对端已收字节数更新 sent。 */
        fun status(own: Byte, code: Byte = 0): Pair<Byte, Byte> {
            val r = link.transceive(apdu(INS_STATUS, byteArrayOf(own, code)))
            if (!ok(r)) throw TapFail("STATUS 失败", sw(r))
            // 回包 [peer_status, peer_code, 对端已收字节数 4B] + sw。
            if (r.size >= 6) sent = readInt4(r, 2)
            // Peer status and code are the first two response bytes, with the code falling back to
            // 0.
            return r[0] to (if (r.size > 1) r[1] else 0)
        }

        /** 第三步：把 ownPayload 包通过 PUT_DATA 推给对端。 */
        fun sendPayload() {
            val full = ownPayload()
            if (full.isEmpty()) throw TapFail("资料包未生成")
            // 分块发送：每块 ≤ MAX_BLOCK，带偏移。
            while (sent < full.size) {
                val end = minOf(sent + MAX_BLOCK, full.size)
                val chunk = full.copyOfRange(sent, end)
                val r = link.transceive(apdu(INS_PUT_DATA, int4(sent) + chunk))
                if (!ok(r)) throw TapFail("PUT_DATA 被拒", sw(r))
                sent = end
            }
        }

        /** 第四步：用 GET_DATA 取对端包。完整接收 + SHA 校验返回 plain。 */
        fun recvPayload(): ByteArray {
            while (true) {
                val r = link.transceive(apdu(INS_GET_DATA, int4(got)))
                if (!ok(r)) throw TapFail("GET_DATA 失败", sw(r))
                val chunk = r.copyOfRange(0, r.size - 2)
                recvBuf.write(chunk); got += chunk.size
                val buf = recvBuf.toByteArray()
                if (buf.size >= 4) {
                    // Same completeness rule as TapCard: once t is known, t + 36 bytes finish the
                    // packet, and a digest mismatch throws instead of returning data.
                    val t = readInt4(buf, 0)
                    if (t < 0 || t > MAX_PAYLOAD) throw TapFail("资料包长度非法")
                    if (buf.size >= t + 36) {
                        val plain = unpack(buf, t + 36) ?: throw TapFail("资料包校验失败")
                        peerPayload = plain
                        return plain
                    }
                }
                // Without this, an empty 9000 reply with an incomplete buffer would repeat the
                // same offset forever.
                if (chunk.isEmpty()) throw TapFail("GET_DATA 无进度")  // 兜底防死锁
            }
        }

        /** 第五步：发 DONE 通知对端完成，携带 startAt。 */
        fun done(startAt: Long) {
            // The response is not checked, but anything transceive throws still propagates.
            link.transceive(apdu(INS_DONE, int8(startAt)))
        }

        // True only when the last two bytes are 90 00, so an empty or one-byte response never
        // counts as OK.
        private fun ok(r: ByteArray) =
            r.size >= 2 && r[r.size - 2] == SW_OK[0] && r[r.size - 1] == SW_OK[1]
    }
}
