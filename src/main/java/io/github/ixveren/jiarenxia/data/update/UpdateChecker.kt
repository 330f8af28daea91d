/*
 * Fetches a JSON version manifest over HTTP and compares it with the running build's version to
 * decide whether a newer release exists. Both checks read the enable flag from SettingsRepository
 * and write the last-check stamp before fetching. When a manifest parses, they store its code,
 * name and notes through record. The automatic path throttles against the stored stamp and pushes
 * qualifying releases into a one-slot replay SharedFlow, while the manual path returns a
 * CheckResult instead. The companion holds the pure comparison and parsing helpers, which work
 * without the network.
 */
package io.github.ixveren.jiarenxia.data.update

import io.github.ixveren.jiarenxia.BuildConfig
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository

import java.net.HttpURLConnection
import java.net.URL

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

import org.json.JSONObject

/**
 * 联网检查更新（版本清单）。
 * autoCheckIfDue：开关开 且 距上次检查 ≥10min 才联网；失败/未开不弹窗。checkNow 手动立即检查（开关关时返回未开启）。
 */
@Singleton
class UpdateChecker @Inject constructor(
    private val settings: SettingsRepository,
) {
    /** 时钟（默认 System.currentTimeMillis()），可替换；用于自动检查节流。 */
    internal var clock: () -> Long = { System.currentTimeMillis() }

    /** 抓取器（默认连 [manifestUrl]），可替换。 */
    internal var fetchLatest: suspend () -> ManifestFetch = { fetchLatestHttp() }

    /**
     * With replay = 1 the latest prompt stays buffered for a collector that subscribes later, and
     * clearUpdatePrompt drops it so a new subscriber is not prompted again.
     */
    private val _updatePrompt = MutableSharedFlow<LatestRelease>(replay = 1)
    /** 自动检查发现高于本版且未被跳过的版本时 tryEmit（replay=1）。 */
    val updatePrompt: SharedFlow<LatestRelease> = _updatePrompt.asSharedFlow()

    /** 清 replay 缓存，免重复弹。 */
    fun clearUpdatePrompt() = _updatePrompt.resetReplayCache()

    /**
     * 自动检查。仅「联网检查更新」开启 且 距上次检查 ≥ [AUTO_INTERVAL] 才联网。
     * 联网前先把「最近检查」戳记（updateLastCheckAt）落档，检查成败都记。
     * 清单可达时记最新知（knownCode/Name/Notes）；仅「高于本版 且 未被跳过」才 emit；检查失败 / 已最新 / 未开启都不弹窗。
     */
    suspend fun autoCheckIfDue() {
        if (!settings.updateCheckEnabled.first()) return
        val last = settings.updateLastCheckAt.first()
        // Example: last check at 1,000,000 ms and clock at 1,500,000 gives 500,000 < 600,000, so
        // nothing is fetched.
        if (clock() - last < AUTO_INTERVAL) return
        // Stamping before the fetch means a failed fetch still counts toward the throttle, so the
        // next automatic attempt waits the full interval.
        settings.setUpdateLastCheckAt(clock())
        val r = fetchLatest()
        if (r is ManifestFetch.Error) return
        // The Error case has already returned, so this cast succeeds for Ok.
        val release = (r as ManifestFetch.Ok).release
        record(release)
        // A skipped release is still recorded as known but not emitted, and the skip compares
        // versionCode only.
        val skipped = settings.updateSkippedCode.first()
        if (isNewer(release, io.github.ixveren.jiarenxia.BuildConfig.VERSION_CODE, io.github.ixveren.jiarenxia.BuildConfig.VERSION_NAME) &&
            release.versionCode != skipped
        ) _updatePrompt.tryEmit(release)
    }

    /**
     * 手动检查。失败也把「最近检查」戳记落档。
     * 结果：Update（有新版）/ UpToDate（已最新）/ Failed（未开启或检查失败）。
     */
    suspend fun checkNow(): CheckResult {
        // There is no throttle here, and a disabled setting returns before the stamp is written.
        if (!settings.updateCheckEnabled.first()) return CheckResult.Failed("联网检查更新未开启")
        settings.setUpdateLastCheckAt(clock())
        val r = fetchLatest()
        if (r is ManifestFetch.Error) return CheckResult.Failed(r.reason)
        val release = (r as ManifestFetch.Ok).release
        record(release)
        return if (isNewer(release, io.github.ixveren.jiarenxia.BuildConfig.VERSION_CODE, io.github.ixveren.jiarenxia.BuildConfig.VERSION_NAME))
            CheckResult.Update(release) else CheckResult.UpToDate
    }

    /** 记最新知：清单带 versionCode / versionName / notes 都落档。 */
    private suspend fun record(r: LatestRelease) {
        settings.setUpdateKnownCode(r.versionCode)
        settings.setUpdateKnownName(r.versionName)
        settings.setUpdateKnownNotes(r.notes)
    }

    /**
     * The blocking connection runs on the IO dispatcher, and runCatching turns any thrown
     * exception, timeouts included, into one generic connection error.
     */
    private suspend fun fetchLatestHttp(): ManifestFetch = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(manifestUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
            try {
                // A non-200 status yields its own Error carrying the code, and returning from the
                // lambda still runs finally, so the connection is disconnected on every path.
                if (conn.responseCode != 200) return@runCatching ManifestFetch.Error("服务器返回 ${conn.responseCode}")
                val body = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
                parseManifest(body, channel = localChannel, demoRole = BuildConfig.DEMO_ROLE)
            } finally {
                conn.disconnect()
            }
        }.getOrElse { ManifestFetch.Error("无法连接服务器") }
    }

    companion object {
        /** 自动检查最小间隔（10 分钟）。 */
        const val AUTO_INTERVAL = 600000L
        const val MANIFEST_URL = "https://app.example/app-version.json"
        /** System property naming another manifest address, e.g. the stand-in server of stubs/. */
        const val MANIFEST_URL_PROPERTY = "jiarenxia.updateManifestUrl"
        /** The manifest address: [MANIFEST_URL_PROPERTY] when set, else [MANIFEST_URL]. */
        val manifestUrl: String get() = System.getProperty(MANIFEST_URL_PROPERTY) ?: MANIFEST_URL
        /** 官网下载页地址。 */
        const val DOWNLOAD_PAGE_URL = "https://app.example/download"


        /** versionCode > 0 时按 versionCode 判新；否则按 versionName 点分数字逐段比较（缺段或非数字段取 0），全相等不判新。 */
        fun isNewer(r: LatestRelease, localCode: Int, localName: String): Boolean {
            // A positive remote versionCode decides alone, so remote 42 against local 41 is newer.
            // parseManifest stores -1 when the code is absent, which falls through to comparing
            // names.
            if (r.versionCode > 0) return r.versionCode > localCode
            val remote = nameParts(r.versionName)
            val local = nameParts(localName)
            // Example: remote v1.10 gives [1,10] and local 1.9.3 gives [1,9,3], so at index 1, 10
            // > 9 means newer. Missing segments count as 0, so 1.2 equals 1.2.0.
            for (i in 0 until maxOf(remote.size, local.size)) {
                val a = remote.getOrElse(i) { 0 }
                val b = local.getOrElse(i) { 0 }
                if (a != b) return a > b
            }
            return false
        }

        /**
         * Only a leading lowercase v is stripped after trimming, and a part such as 3-beta becomes
         * 0.
         */
        private fun nameParts(name: String): List<Int> =
            name.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }

        /** applicationId 尾段推本机渠道：.debug→"beta" / .demo→"demo" / 其他→"release"。 */
        fun channelOf(applicationId: String): String = when {
            applicationId.endsWith(".debug") -> "beta"
            applicationId.endsWith(".demo") -> "demo"
            else -> "release"
        }

        /** 本机渠道（BuildConfig.APPLICATION_ID 尾段）。 */
        internal val localChannel: String get() = channelOf(BuildConfig.APPLICATION_ID)

        /** 按 release 渠道、空 demoRole 解析版本清单。 */
        fun parseManifest(body: String): ManifestFetch = parseManifest(body, "release", "")

        /** 纯函数：解析版本清单 JSON 并校验 → ManifestFetch（不联网）。
         *  channel 非 release 时取 `channels[channel]`；demo 渠道再按 demoRole（空时默认 groom）取子节点的包信息
         *  （url/sha256/sizeBytes），versionCode/versionName/notes 取自渠道条目。
         *  channels 缺该 channel 或缺该角色 → "该渠道暂无更新信息"；缺/坏字段/格式不对/json 坏 → "版本清单格式不对"。 */
        fun parseManifest(body: String, channel: String, demoRole: String): ManifestFetch = try {
            val root = JSONObject(body)
            // The release channel reads its fields from the root object, while any other channel
            // needs a matching entry under channels.
            val ch = if (channel == "release") root
                     else root.optJSONObject("channels")?.optJSONObject(channel)
                         ?: return ManifestFetch.Error("该渠道暂无更新信息")
            // For demo, the package fields come from the role sub-object, while version and notes
            // still come from the channel entry.
            val pkg = if (channel == "demo") {
                // demo：按 demoRole 取子节点，空时默认 groom
                val role = demoRole.ifBlank { "groom" }
                ch.optJSONObject(role) ?: return ManifestFetch.Error("该渠道暂无更新信息")
            } else ch
            // getString and getLong throw when a field is missing, and the catch below reports
            // that as a format error.
            val r = LatestRelease(
                ch.optInt("versionCode", -1),
                ch.getString("versionName"),
                pkg.getLong("sizeBytes"),
                pkg.getString("sha256").lowercase(),
                pkg.getString("url"),
                ch.optString("notes", ""),
            )
            // A manifest is accepted only with a non-blank name and url and a hash exactly 64
            // characters long.
            if (r.versionName.isBlank() || r.sha256.length != 64 || r.url.isBlank()) ManifestFetch.Error("版本清单格式不对")
            else ManifestFetch.Ok(r)
        } catch (e: Exception) { ManifestFetch.Error("版本清单格式不对") }
    }
}
