/*
 * Moves the whole database in and out of encrypted backups and writes merged family data. export
 * dumps every table except the local ones in one transaction, collects the avatar files named by
 * persons rows, zips them through BackupJson and encrypts; inspect decrypts and parses, and
 * restore wipes and rewrites the tables before writing avatar files. The merge paths read a
 * transactional snapshot of the six family tables and hand it to FamilyMerge or SpouseMerge with
 * the package's rows. They then upsert the plan, running the caller's inTx in the same
 * transaction. Avatar files live under filesDir at each avatarPath.
 */
package io.github.ixveren.jiarenxia.data.backup

import android.content.Context
import android.database.Cursor
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.ixveren.jiarenxia.BuildConfig
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 家庭六张表的一次读取。 */
data class FamilySnapshot(
    val persons: List<Person>,
    val phones: List<PhoneNumber>,
    val relationships: List<Relationship>,
    val importantDates: List<ImportantDate>,
    val reminderPreferences: List<ReminderPreference>,
    val reminderOffsets: List<ReminderOffset>,
)

/** 读家庭六张表；一致性由调用方的事务保证。 */
internal suspend fun takeSnapshot(manager: BackupManager): FamilySnapshot = manager.db.familyDao().run {
    /**
     * Six separate queries; only the caller's transaction keeps them from seeing different
     * moments.
     */
    FamilySnapshot(persons(), phones(), relationships(), dates(), reminderPreferences(), reminderOffsets())
}

/**
 * 整库备份与恢复。备份带上数据库里每张表的全部行（本机专属的表除外）和头像文件；
 * 恢复在一个事务里清空这些表再写回备份的行。
 */
@Singleton
class BackupManager @Inject constructor(
    @ApplicationContext val context: Context,
    val db: AppDatabase,
) {
    /** 写出加密的完整备份；[output] 用完即关。 */
    suspend fun export(
        output: OutputStream,
        password: CharArray,
        iterations: Int = BackupCrypto.ITERATIONS,
    ): BackupSummary = withContext(Dispatchers.IO) {
        // One transaction keeps all dumped tables consistent with each other; the raw queries go
        // through the open helper's writable handle.
        val tables = db.runInTransaction<Map<String, JSONArray>> { dump(db.openHelper.writableDatabase) }
        // Paths whose file no longer exists are dropped by isFile; files are keyed by bare name,
        // so two paths ending in the same name keep only the last one read.
        val avatars = avatarPaths(tables["persons"]).map { File(context.filesDir, it) }
            .filter { it.isFile }.associate { it.name to it.readBytes() }
        // Only tables is passed, so the typed lists stay empty and every table, persons included,
        // travels as raw dumped rows.
        val zip = BackupJson.writeZip(
            mediaFiles = avatars,
            exportedAt = System.currentTimeMillis(),
            appVersionName = BuildConfig.VERSION_NAME,
            kind = BackupJson.KIND_BACKUP,
            sharedByPersonId = null,
            tables = tables,
        )
        output.use { it.write(BackupCrypto.encrypt(zip, password, iterations)) }
        // The summary is parsed from the zip just built, so its counts match what a later inspect
        // of this file shows.
        BackupJson.parsePlan(zip).summary
    }

    /** 解密并读出备份包；口令不对时是 [BackupCrypto.BackupFailure]。 */
    suspend fun inspect(input: InputStream, password: CharArray): Result<RestorePlan> = withContext(Dispatchers.IO) {
        // Any failure, from a wrong password to a broken zip or JSON, comes back inside the Result
        // instead of being thrown.
        runCatching { BackupJson.parsePlan(BackupCrypto.decrypt(input.readBytes(), password)) }
    }

    /** 用备份替换全部数据和头像。 */
    suspend fun restore(plan: RestorePlan) = withContext(Dispatchers.IO) {
        // Tables first: replaceAll deletes the old avatar files, so writing the new files
        // afterwards keeps them from being deleted.
        replaceAll(plan.tables)
        plan.persons.forEach { p ->
            val path = p.avatarPath ?: return@forEach
            // Media is keyed by file name, so the lookup uses the last part of avatarPath while
            // the file is written at the full path.
            val data = plan.media[File(path).name] ?: return@forEach
            File(context.filesDir, path).apply { parentFile?.mkdirs() }.writeBytes(data)
        }
    }

    /** 本机一家，家人资料合并的一方。 */
    suspend fun localFamilySide(): FamilyMerge.Side = db.withTransaction { takeSnapshot(this) }.let {
        FamilyMerge.Side(it.persons, it.phones, it.relationships, it.importantDates, it.reminderPreferences, it.reminderOffsets)
    }

    /** 分享包里的一家。 */
    fun familySideOf(plan: RestorePlan) = FamilyMerge.Side(
        plan.persons, plan.phones, plan.relationships, plan.importantDates, plan.reminderPreferences, plan.reminderOffsets,
    )

    /** 在一个事务里写入合并计划，[inTx] 也在其中；头像按文件名从 [media] 写出后才记到人上。 */
    suspend fun importFamilyMerge(plan: FamilyMerge.Plan, media: Map<String, ByteArray>, inTx: suspend () -> Unit) {
        // Files are written before the transaction, and only avatars whose bytes are in media pass
        // the filter, so a person is pointed only at files that were written here.
        val avatars = withContext(Dispatchers.IO) {
            plan.avatarAdds.filter { a ->
                val data = media[File(a.path).name] ?: return@filter false
                File(context.filesDir, a.path).apply { parentFile?.mkdirs() }.writeBytes(data)
                true
            }
        }
        db.withTransaction {
            val dao = db.familyDao()
            // Keyed by id, an update listed after a new person with the same id wins; avatar paths
            // are then applied on top.
            val persons = (plan.newPersons + plan.personUpdates).associateBy { it.id }.toMutableMap()
            // A person outside the plan is loaded from the database so its avatar can still be
            // set; an id found nowhere is skipped.
            avatars.forEach { a ->
                (persons[a.personId] ?: dao.person(a.personId))?.let { persons[a.personId] = it.copy(avatarPath = a.path) }
            }
            dao.upsertAll(persons.values.toList(), plan.newPhones, plan.newRelationships, plan.newDates + plan.dateUpdates,
                plan.newPrefs, plan.newOffsets)
            // inTx runs last inside the same transaction, so a failure there also rolls back the
            // upserts, though written avatar files remain.
            inTx()
        }
    }

    // ── 碰一碰 ──

    /** 碰一碰资料包的明文：分享包 zip 再压缩一次。 */
    fun deflatePayload(zip: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(zip) } }.toByteArray()

    /**
     * Reverses deflatePayload; the default Inflater expects the zlib header that
     * DeflaterOutputStream writes.
     */
    fun inflatePayload(bytes: ByteArray): ByteArray = InflaterInputStream(bytes.inputStream()).use { it.readBytes() }

    /** 本机一家，供结为夫妻的合并计划用。 */
    suspend fun localMergeSnapshot(): SpouseMerge.Snapshot =
        db.withTransaction { takeSnapshot(this) }.let { SpouseMerge.Snapshot(it.persons, it.relationships, it.phones, it.importantDates) }

    fun mergeSnapshotOf(plan: RestorePlan) = SpouseMerge.Snapshot(plan.persons, plan.relationships, plan.phones, plan.importantDates)

    /** 写入结为夫妻的合并；[inTx] 在同一事务里记下配对。 */
    suspend fun importMerge(plan: SpouseMerge.MergePlan, inTx: suspend () -> Unit) = db.withTransaction {
        // Preferences and offsets are passed empty, so a spouse merge writes only persons, phones,
        // relationships and dates.
        db.familyDao().upsertAll(plan.newPersons, plan.newPhones, plan.newRelationships, plan.newDates, emptyList(), emptyList())
        inTx()
    }

    /** 清空全部家庭数据（本机专属的表除外）并删掉头像文件，再写入 [tables] 的行。 */
    internal fun replaceAll(tables: Map<String, List<JSONObject>>) {
        // Wipe and refill share one transaction, so a failed insert leaves the old rows in place.
        db.runInTransaction {
            val sql = db.openHelper.writableDatabase
            // Foreign keys are checked only at commit, so tables can be emptied and filled in any
            // order, such as phones before their persons.
            sql.execSQL("PRAGMA defer_foreign_keys = ON")
            val names = tableNames(sql)
            // Old avatar paths are read before the wipe, while the rows holding them still exist.
            val old = sql.query("SELECT avatarPath FROM persons WHERE avatarPath IS NOT NULL").use { c ->
                List(c.count) { c.moveToNext(); c.getString(0) }
            }
            // Every non-local table is emptied, including tables absent from the package, which
            // then stay empty.
            names.forEach { sql.execSQL("DELETE FROM `$it`") }
            old.forEach { File(context.filesDir, it).delete() }
            // Tables in the package that this database lacks are skipped.
            tables.filterKeys { it in names }.forEach { (name, rows) ->
                val columns = sql.query("PRAGMA table_info(`$name`)").use { c ->
                    List(c.count) { c.moveToNext(); c.getString(1) }.toSet()
                }
                // Keys that are not columns of the table are ignored, so rows carrying extra keys
                // still insert.
                rows.forEach { row ->
                    val cols = row.keys().asSequence().filter { it in columns }.toList()
                    // JSON null binds as SQL NULL and booleans as 1 or 0, as BackupJson.row writes
                    // them; other values bind as they are.
                    val args = cols.map { c -> row.get(c).let { if (it == JSONObject.NULL) null else if (it is Boolean) (if (it) 1 else 0) else it } }
                    sql.execSQL(
                        "INSERT INTO `$name` (${cols.joinToString { "`$it`" }}) VALUES (${cols.joinToString { "?" }})",
                        args.toTypedArray(),
                    )
                }
            }
        }
    }

    /**
     * Each row becomes an object keyed by column name, with integers as Long, floats as Double and
     * anything else read as a string.
     */
    private fun dump(sql: SupportSQLiteDatabase): Map<String, JSONArray> = tableNames(sql).associateWith { name ->
        sql.query("SELECT * FROM `$name`").use { c ->
            JSONArray().apply {
                while (c.moveToNext()) {
                    put(JSONObject().apply {
                        for (i in 0 until c.columnCount) put(c.getColumnName(i), when (c.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                            Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                            else -> c.getString(i)
                        })
                    })
                }
            }
        }
    }

    /**
     * sqlite_ internal tables and LOCAL_TABLES are left out, so dump, wipe and refill all work on
     * the same set.
     */
    private fun tableNames(sql: SupportSQLiteDatabase): List<String> =
        sql.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) }
        }.filter { it !in LOCAL_TABLES && !it.startsWith("sqlite_") }

    /**
     * A null array, as when no persons table was dumped, gives an empty list; null avatarPath
     * values are dropped.
     */
    private fun avatarPaths(rows: JSONArray?): List<String> = List(rows?.length() ?: 0) { i ->
        rows!!.getJSONObject(i).let { if (it.isNull("avatarPath")) null else it.getString("avatarPath") }
    }.filterNotNull()

    private companion object {
        /** Room 自己的表和只属于这台设备的配对信息，不进备份，也不被恢复清掉。 */
        val LOCAL_TABLES = setOf("android_metadata", "room_master_table", "tap_pairing")
    }
}
