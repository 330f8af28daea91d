/*
 * Seeds demo family data for the groom or bride role by importing a password-protected backup
 * bundled in assets. seedIfEmpty imports only when the family graph has no persons, and marks the
 * intro as seen on success. resetDemo clears all data and the local pairing, imports, then replays
 * the captured appearance settings. Both paths go through importAsset, which turns any failure
 * into false and a log entry.
 */
package io.github.ixveren.jiarenxia.data.demo

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.ixveren.jiarenxia.data.FamilyRepository
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.ClearAllDataUseCase
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/** 默认实现：从 assets 读取 .jrxb 备份包并导入。 */
@Singleton
class DemoSeedImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: FamilyRepository,
    private val backup: BackupManager,
    private val settings: SettingsRepository,
    private val clearAll: ClearAllDataUseCase,
    private val db: AppDatabase,
) : DemoSeed {

    /** 按角色返回演示包的资源名；未知角色返回 null。 */
    override fun assetFor(role: String): String? = when (role) {
        ROLE_GROOM -> "demo_groom_zhudi.jrxb"
        ROLE_BRIDE -> "demo_bride_xu.jrxb"
        else -> null
    }

    /** 按角色返回演示者本人的显示名；未知角色返回 null。 */
    override fun displayNameFor(role: String): String? = when (role) {
        ROLE_GROOM -> "朱棣"
        ROLE_BRIDE -> "徐皇后"
        else -> null
    }

    override fun displayName(): String? = displayNameFor("")

    override suspend fun seedIfEmpty(role: String): Boolean {
        // An unknown role yields no asset and returns false before any data is read or changed.
        val asset = assetFor(role) ?: return false
        // first() takes only the current snapshot of the graph flow, so emptiness is judged once,
        // by persons alone.
        val graph = repository.observeFamilyGraph().first()
        if (graph.persons.isNotEmpty()) return false  // 已有数据、不覆盖
        val ok = importAsset(asset)
        // 预填成功则直接越过引导
        if (ok) settings.setIntroSeen(true)
        return ok
    }

    override suspend fun resetDemo(role: String): Boolean {
        val asset = assetFor(role) ?: return false
        // 先快照外观偏好，清空并导入后再重放
        val mode = settings.themeMode.first()
        val style = settings.themeStyle.first()
        val factor = settings.fontScaleFactor.first()
        val widget = settings.widgetThemeMode.first()
        val elder = settings.elderMode.first()
        clearAll.run()
        // 另行删除本机的配对信息
        db.tapPairingDao().deletePairing()
        val ok = importAsset(asset)
        // Settings are replayed and the intro marked seen even when the import fails, so ok only
        // reports the import.
        settings.setThemeMode(mode)
        settings.setThemeStyle(style)
        settings.setFontScaleFactor(factor)
        settings.setWidgetThemeMode(widget)
        settings.setElderMode(elder)
        settings.setIntroSeen(true)  // 跳过引导
        return ok
    }

    private suspend fun importAsset(asset: String): Boolean {
        val result = runCatching {
            context.assets.open(asset).use { input ->
                val plan = backup.inspect(input, PASSWORD).getOrThrow()
                backup.restore(plan)
            }
        }
        result.onFailure { e -> Log.e(TAG, "演示数据导入失败：$asset", e) }
        return result.isSuccess
    }

    private companion object {
        const val ROLE_BRIDE = "bride"
        const val ROLE_GROOM = "groom"
        const val TAG = "DemoSeed"
        val PASSWORD = "test1234".toCharArray()  // 演示包口令
    }
}
