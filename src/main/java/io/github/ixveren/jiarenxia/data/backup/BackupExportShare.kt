/*
 * Builds a password-encrypted share package that holds only the selected people. All tables are
 * read in one Room transaction, and everything after that is filtered in memory. Each cut cascades
 * from the one before: dates lead to reminder preferences, which lead to offsets. The zip from
 * BackupJson.writeZip also carries avatar bytes and alias rows for the selected people. It is
 * encrypted, written to the stream, and summarised by the returned counts.
 */
package io.github.ixveren.jiarenxia.data.backup

import androidx.room.withTransaction
import io.github.ixveren.jiarenxia.BuildConfig
import java.io.File
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 部分分享导出。只把 [personIds] 集合内的人 + 他们之间的关系 + 随人携带的纪念日/提醒发出去。
 *
 * 全量数据用一次 `withTransaction` 读出，之后的所有过滤都纯内存处理。
 *
 * @param personIds null 表示全选；非 null 时必须包含 [sharedBy]。
 * @param sharedBy 分享人的 Person id，必须在 [personIds] 之内。
 */
internal suspend fun exportShareBackup(
    manager: BackupManager,
    personIds: Set<String>?,
    sharedBy: String,
    output: OutputStream,
    password: CharArray,
): BackupSummary {
    // If sharedBy is missing from a non-null selection, this throws IllegalArgumentException
    // before anything is read.
    require(personIds == null || sharedBy in personIds) {
        "sharedBy 必须在分享人选内"
    }

    val db = manager.db
    val (allPersons, allPhones, allRels, allDates, allPrefs, allOffsets) = db.withTransaction {
        takeSnapshot(manager)
    }
    val aliases = db.personAliasDao().getAll()

    // A null selection means every person id, so nothing is cut by person.
    val selectedIds: Set<String> = personIds ?: allPersons.map { it.id }.toHashSet()

    // 人、电话、纪念日拷贝时清空备注
    val fPersons = allPersons.filter { it.id in selectedIds }.map { it.copy(note = null) }
    val fPhones = allPhones.filter { it.personId in selectedIds }.map { it.copy(note = null) }
    // A relationship survives only if both ends are selected: with A and B chosen, A→B stays and
    // A→C is dropped.
    val fRels = allRels.filter { it.sourcePersonId in selectedIds && it.targetPersonId in selectedIds }
    val fDates = allDates.filter { it.personId in selectedIds }.map { it.copy(note = null) }
    val importantDateIds = fDates.map { it.id }.toHashSet()
    val fPrefs = allPrefs.filter { it.importantDateId in importantDateIds }
    val preferenceIds = fPrefs.map { it.id }.toHashSet()
    val fOffsets = allOffsets.filter { it.reminderPreferenceId in preferenceIds }

    val avatars = fPersons.mapNotNull { p ->
        val relPath = p.avatarPath ?: return@mapNotNull null
        val f = File(manager.context.filesDir, relPath)
        // Missing avatar files are skipped; entries are keyed by file name, so duplicate names
        // keep the last one.
        if (!f.isFile) return@mapNotNull null
        f.name to f.readBytes()
    }.toMap()

    val exportedAt = System.currentTimeMillis()
    // Each kept preference is paired with its own offsets.
    val filteredOffsets = fPrefs.map { pref -> pref to fOffsets.filter { it.reminderPreferenceId == pref.id } }

    val zip = BackupJson.writeZip(
        persons = fPersons,
        phones = fPhones,
        relationships = fRels,
        importantDates = fDates,
        reminderPreferences = filteredOffsets,
        orphanOffsets = emptyList(), // 分享包是裁剪视图，孤儿 offset 不带进去
        templates = emptyList(),
        mediaFiles = avatars,
        exportedAt = exportedAt,
        appVersionName = BuildConfig.VERSION_NAME,
        kind = BackupJson.KIND_SHARE,
        sharedByPersonId = sharedBy,
        // 这些人的来源（别名表），对方导入时凭它认出他家的人。
        tables = mapOf(BackupJson.ALIASES_TABLE to JSONArray(aliases.filter { it.localPersonId in selectedIds }.map {
            JSONObject().put("remotePersonId", it.remotePersonId).put("localPersonId", it.localPersonId)
        })),
    )
    // use closes the stream even when encryption or writing throws.
    output.use { it.write(BackupCrypto.encrypt(zip, password)) }

    // Dates are split into birthday and non-birthday counts; the self name is null unless the self
    // person was selected.
    return BackupSummary(
        null,
        BuildConfig.VERSION_NAME,
        fPersons.size,
        fRels.size,
        fDates.count { it.type.isBirthday() },
        avatars.size,
        0,
        fDates.count { !it.type.isBirthday() },
        fPersons.firstOrNull { it.isSelf }?.name,
    )
}
