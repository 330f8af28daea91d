/*
 * Turns backup bytes into a password-protected file and back again. encrypt derives a key from a
 * fresh random salt, writes the header, then appends the AES-GCM output. decrypt checks the magic
 * and version, reads the iteration count, salt and IV back from the header, and derives the same
 * key. The header is authenticated as additional data, so a wrong password or any changed byte
 * fails the tag check. Because the iteration count is stored in each file, older files still open
 * if ITERATIONS changes.
 */
package io.github.ixveren.jiarenxia.data.backup

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 备份文件加密：口令经 PBKDF2WithHmacSHA256 派生 256 位密钥，AES/GCM 加密并校验。
 *
 * 文件格式：`JRXB` + 版本(1) + 迭代次数(4) + salt(16) + iv(12) + 密文；头部同时作 GCM 附加数据。
 */
object BackupCrypto {
    /** 口令不对（或文件被改动过）。 */
    class BackupFailure(message: String) : Exception(message)

    const val ITERATIONS = 120_000
    private val MAGIC = "JRXB".toByteArray()
    private const val VERSION: Byte = 1
    /**
     * 4 magic + 1 version + 4 iterations + 16 salt + 12 IV = 37 header bytes.
     */
    private const val HEADER = 4 + 1 + 4 + 16 + 12

    fun encrypt(plain: ByteArray, password: CharArray, iterations: Int = ITERATIONS): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        // ByteBuffer writes the iteration count big-endian by default, which matches the buf.int
        // read in decrypt.
        val header = ByteBuffer.allocate(HEADER).put(MAGIC).put(VERSION).putInt(iterations).put(salt).put(iv).array()
        val cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iterations, iv)
        cipher.updateAAD(header)
        return header + cipher.doFinal(plain)
    }

    fun decrypt(data: ByteArray, password: CharArray): ByteArray {
        // Only requires at least one byte after the 37-byte header; a file too short to hold the
        // GCM tag fails later in doFinal.
        require(data.size > HEADER && data.copyOfRange(0, 4).contentEquals(MAGIC) && data[4] == VERSION) {
            "不是家人侠备份文件"
        }
        // Starts at offset 5, after magic and version, and reads iterations, salt and IV in the
        // order encrypt wrote them.
        val buf = ByteBuffer.wrap(data, 5, HEADER - 5)
        val iterations = buf.int
        val salt = ByteArray(16).also { buf.get(it) }
        val iv = ByteArray(12).also { buf.get(it) }
        val cipher = cipher(Cipher.DECRYPT_MODE, password, salt, iterations, iv)
        // The same header bytes must be fed as AAD before doFinal, or the tag check fails even
        // with the right password.
        cipher.updateAAD(data, 0, HEADER)
        return try {
            cipher.doFinal(data, HEADER, data.size - HEADER)
        } catch (_: AEADBadTagException) {
            throw BackupFailure("密码不对")
        }
    }

    private fun cipher(mode: Int, password: CharArray, salt: ByteArray, iterations: Int, iv: ByteArray): Cipher {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        val key = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the password copy held by the spec, whether or not the derivation succeeded;
            // the caller's array is not cleared here.
            spec.clearPassword()
        }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A 128-bit GCM tag, appended to the ciphertext by encrypt and checked by decrypt.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }
    }
}
