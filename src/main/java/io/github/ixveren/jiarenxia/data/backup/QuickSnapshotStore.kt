/*
 * Keeps a rolling set of encrypted local snapshots of the app's data under the app's private files
 * directory. Each snapshot is an encrypted .jrxs payload plus a plain JSON .meta sidecar. save
 * exports through BackupManager using a passphrase made from a random per-install key file, writes
 * both files, then prunes down to the newest KEEP. restore checks the sidecar's device id against
 * the local .device file before decrypting with the same key, then hands the parsed plan to
 * BackupManager.
 */
package io.github.ixveren.jiarenxia.data.backup

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 快速恢复：**一枚设备专属密钥**，滚动保留最近 [KEEP] 份加密快照（`quick_snapshots/`）。
 *
 * 快照备份（本机密钥加密的完整数据）= 本机快速误删撤销。密钥存于此应用私有目录。
 *
 * 恢复同时要求设备密钥正确 **且** 快照记录的 [Snapshot.deviceId] 等于当前设备 id —— 双重校验。
 */
@Singleton
class QuickSnapshotStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val db: AppDatabase,
    private val backup: BackupManager,
) {
    /** 测试可指向临时目录；默认 `quick_snapshots`。 */
    internal var dirName: String = "quick_snapshots"

    /**
     * These are getters, so changing dirName moves the snapshots and the key and device files
     * together.
     */
    private val dir: File get() = File(context.filesDir, dirName)
    private val keyFile: File get() = File(dir, ".key")
    private val deviceFile: File get() = File(dir, ".device")

    /**
     * Built from a .meta sidecar; deviceId is the value restore compares against this install's
     * id.
     */
    data class Snapshot(
        val id: String,
        val createdAt: Long,
        val persons: Int,
        val relationships: Int,
        val selfName: String?,
        val deviceId: String,
    )

    sealed interface RestoreResult {
        /** 恢复成功：[persons] 为恢复人数；[hasSelf] 是否同时恢复了账号资料。 */
        data class Ok(val persons: Int, val hasSelf: Boolean) : RestoreResult
        /** 本机无法读取该快照：含元数据缺失、设备 id 不符或密钥解密失败。 */
        data object NotFromThisDevice : RestoreResult
        // Covers a missing payload, non-key decrypt or parse errors, and exceptions while applying
        // the plan.
        data object Failed : RestoreResult
    }

    /** 当前设备已保存快照（新→旧）。磁盘 IO，放 [Dispatchers.IO]，勿在主线程调。 */
    suspend fun list(): List<Snapshot> = withContext(Dispatchers.IO) { listOnDisk() }

    /** 立即快照：写入一份新的加密现场并滚动保留最近 [KEEP] 份，返回新快照。 */
    suspend fun save(): Result<Snapshot> = withContext(Dispatchers.IO) {
        // Any IO or export exception becomes a failed Result, and the finally block still wipes
        // the passphrase first.
        runCatching {
            dir.mkdirs()
            val device = ensureIdentity()
            val passphrase = keyChars()
            try {
                val encrypted = ByteArrayOutputStream()
                val summary = backup.export(encrypted, passphrase, 10_000)
                val createdAt = System.currentTimeMillis()
                // The id is "snap-", the millisecond time and the first 8 UUID characters, so it
                // holds only letters, digits and hyphens and passes readMeta's check.
                val id = "snap-$createdAt-${UUID.randomUUID().toString().substring(0, 8)}"
                File(dir, "$id.jrxs")
                    .writeBytes(encrypted.toByteArray())
                val meta = Snapshot(id, createdAt, summary.persons, summary.relationships, summary.selfName, device)
                // selfName is written as JSON null so that readMeta's isNull check restores a
                // Kotlin null rather than a string.
                File(dir, "$id.meta").writeText(
                    JSONObject()
                        .put("deviceId", device)
                        .put("createdAt", createdAt)
                        .put("persons", summary.persons)
                        .put("relationships", summary.relationships)
                        .put("selfName", summary.selfName ?: JSONObject.NULL)
                        .toString(),
                )
                // Pruning runs after the write, so the new snapshot counts toward KEEP: with 5
                // already present, the oldest of the 6 is deleted.
                pruneOnDisk()
                meta
            } finally {
                passphrase.fill(' ')
            }
        }
    }

    /** 用本机密钥解密并整体替换恢复指定快照。 */
    suspend fun restore(id: String): RestoreResult = withContext(Dispatchers.IO) {
        // 设备校验先于解密：他机快照元数据直接不匹配，连尝试解密都省了。
        val meta = readMeta(id) ?: return@withContext RestoreResult.NotFromThisDevice
        // currentDeviceId creates a fresh id if the .device file is missing, so the check fails
        // after clear or on a new install.
        if (meta.deviceId != currentDeviceId()) return@withContext RestoreResult.NotFromThisDevice
        val file = File(dir, "$id.jrxs")
        // The sidecar matched but the payload is gone, so this counts as Failed rather than a
        // device mismatch.
        if (!file.isFile) return@withContext RestoreResult.Failed
        val passphrase = keyChars()
        val plan = try {
            BackupJson.parsePlan(BackupCrypto.decrypt(file.readBytes(), passphrase))
        } catch (_: BackupCrypto.BackupFailure) {
            // 密钥不对：与他机快照走同一结局。
            return@withContext RestoreResult.NotFromThisDevice
        } catch (_: Exception) {
            return@withContext RestoreResult.Failed
        } finally {
            // The finally block also runs on the early returns above, so the passphrase is wiped
            // before any result is returned.
            passphrase.fill(' ')
        }
        try {
            backup.restore(plan)
            // Counts come from the decrypted plan, not from the .meta sidecar.
            RestoreResult.Ok(plan.summary.persons, plan.summary.selfName != null)
        } catch (_: Exception) {
            RestoreResult.Failed
        }
    }

    /** 清空全部快照（慎用 —— 丢弃后无法再撤销误删；密钥一并删除使残余密文无法解密）。 */
    fun clear() {
        // This also deletes .key and .device, so the next save generates a new key and a new
        // device id.
        dir.deleteRecursively()
    }

    // ── 内部 ──────────────────────────────────────────────────────────────

    /** 当前目录快照（新→旧；先校验 id）。 */
    private fun listOnDisk(): List<Snapshot> {
        if (!dir.isDirectory) return emptyList()
        return dir.listFiles { f -> f.extension == "meta" }
            .orEmpty()
            .mapNotNull { readMeta(it.nameWithoutExtension) }
            .sortedByDescending { it.createdAt }
    }

    /** 读某槽的 `.meta`；元数据坏 / 缺失返 null（id 只认安全字符，防路径逃逸）。 */
    private fun readMeta(id: String): Snapshot? {
        // Any '/', '.' or other symbol makes the id fail this check, so a value such as "../x"
        // never reaches a path.
        if (!id.all { it.isLetterOrDigit() || it == '-' || it == '_' }) return null
        val f = File(dir, "$id.meta")
        if (!f.isFile) return null
        return runCatching {
            val j = JSONObject(f.readText())
            // getString throws when deviceId is absent, which turns the result into null, while
            // the opt calls fall back to 0.
            Snapshot(
                id = id,
                createdAt = j.optLong("createdAt"),
                persons = j.optInt("persons"),
                relationships = j.optInt("relationships"),
                selfName = if (j.isNull("selfName")) null else j.optString("selfName"),
                deviceId = j.getString("deviceId"),
            )
        }.getOrNull()
    }

    /** 清理过多快照，仅留最新 [KEEP] 份（按时间戳）。 */
    private fun pruneOnDisk() {
        // The list is newest-first, so drop keeps the newest KEEP entries; a snapshot whose
        // sidecar cannot be read is not listed and so is not pruned here.
        listOnDisk().drop(KEEP).forEach { s ->
            File(dir, "${s.id}.jrxs").delete()
            File(dir, "${s.id}.meta").delete()
        }
    }

    /** 确保设备密钥与设备 id 存在（首次快照时生成）。并发守门防双生。 */
    private fun ensureIdentity(): String = synchronized(this) {
        // The instance lock keeps two concurrent first calls from each finding a file missing and
        // writing different keys or ids.
        dir.mkdirs()
        if (!keyFile.isFile) {
            // 32 字节随机 → 64 位小写 hex 作口令。
            keyFile.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
        if (!deviceFile.isFile) {
            deviceFile.writeText(UUID.randomUUID().toString())
        }
        deviceFile.readText().trim()
    }

    private fun currentDeviceId(): String = ensureIdentity()

    /** 以字符数组返回口令（用毕应主动 [CharArray.fill] 清零，留到内存的口令越少越好）。 */
    private fun keyChars(): CharArray {
        ensureIdentity()
        val key = keyFile.readBytes()
        // Each key byte becomes two lowercase hex characters, so a 32-byte key gives a
        // 64-character passphrase.
        val hex = CharArray(key.size * 2)
        val digits = "0123456789abcdef"
        key.forEachIndexed { i, b ->
            hex[i * 2] = digits[(b.toInt() ushr 4) and 0xF]
            hex[i * 2 + 1] = digits[b.toInt() and 0xF]
        }
        return hex
    }

    companion object {
        /** 滚动保留份数（最新 [KEEP] 份）。 */
        const val KEEP = 5
    }
}
