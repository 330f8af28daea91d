/*
 * Seals a short UTF-8 payload with one password, passing 1_000 as the third argument. Opening it
 * with a different password must throw BackupFailure, and opening it with the same password must
 * return exactly the original bytes.
 */
package io.github.ixveren.jiarenxia.data.backup

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BackupCryptoTest {
    @Test
    fun wrongPasswordIsRefusedAndTheRightOneReadsTheData() {
        val plain = "家人".toByteArray()
        val sealed = BackupCrypto.encrypt(plain, "secret1".toCharArray(), 1_000)
        assertThrows(BackupCrypto.BackupFailure::class.java) { BackupCrypto.decrypt(sealed, "secret2".toCharArray()) }
        assertArrayEquals(plain, BackupCrypto.decrypt(sealed, "secret1".toCharArray()))
    }
}
