package io.github.ixveren.jiarenxia.data.update

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 下载安装包：断线自动重试并按已下字节续传（HTTP Range），进度不回退；下完校验大小与 sha256。
 */
@Singleton
class UpdateDownloader @Inject constructor(@ApplicationContext private val context: Context) {

    /** [totalBytes] is null while the size is unknown; [attempt] counts from 1. */
    data class Progress(
        val downloadedBytes: Long,
        val totalBytes: Long?,
        val bytesPerSecond: Long,
        val retrying: Boolean,
        val attempt: Int,
    )

    /** The finished file is not the one the manifest describes. */
    class ChecksumMismatch : IOException("安装包校验不通过")

    /**
     * Downloads [release] into the cache and returns the checked file. A failed connection is
     * tried again, up to [MAX_ATTEMPTS] attempts in all, each resuming after the bytes already
     * saved; a file that fails the size or sha256 check is deleted and [ChecksumMismatch] thrown.
     */
    suspend fun download(release: LatestRelease, onProgress: (Progress) -> Unit): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val part = File(dir, "jiarenxia-${release.versionName}.apk.part")
        val total = release.sizeBytes.takeIf { it > 0 }
        if (total != null && part.length() > total) part.delete()
        var attempt = 1
        while (total == null || part.length() < total) {
            try {
                fetch(release.url, part, total, attempt, onProgress)
                break
            } catch (e: IOException) {
                if (attempt >= MAX_ATTEMPTS) throw e
                attempt++
                onProgress(Progress(part.length(), total, 0, retrying = true, attempt = attempt))
                delay(RETRY_DELAY_MS)
            }
        }
        if ((total != null && part.length() != total) || sha256(part) != release.sha256) {
            part.delete()
            throw ChecksumMismatch()
        }
        File(dir, "jiarenxia-${release.versionName}.apk").also { it.delete(); part.renameTo(it) }
    }

    /** One connection: appends to [part] from its current length; throws when it ends early. */
    private suspend fun fetch(url: String, part: File, total: Long?, attempt: Int, onProgress: (Progress) -> Unit) {
        val from = part.length()
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
            if (from > 0) setRequestProperty("Range", "bytes=$from-")
        }
        try {
            val code = conn.responseCode
            if (code != 200 && code != 206) throw IOException("服务器返回 $code")
            // A server that ignores Range sends the whole file again (200).
            val start = if (code == 206) from else 0L
            val expected = conn.contentLengthLong.takeIf { it >= 0 }?.plus(start)
            var done = start
            val began = System.nanoTime()
            var lastReport = 0L
            fun report() = onProgress(
                Progress(done, total ?: expected, (done - start) * 1_000_000_000 / maxOf(System.nanoTime() - began, 1), false, attempt),
            )
            FileOutputStream(part, code == 206).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (System.nanoTime() - lastReport > 200_000_000) { lastReport = System.nanoTime(); report() }
                    }
                }
            }
            report()
            if (expected != null && done < expected) throw IOException("连接中断")
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 5
        const val RETRY_DELAY_MS = 1_000L

        fun sha256(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
