/*
 * Packs family data into a zip and reads it back. writeZip turns the typed rows of the six family
 * tables into JSON objects shaped like SQLite rows, with booleans as 1/0 and enums as names. Raw
 * whole-table rows passed in tables replace typed arrays of the same name, and the zip gets
 * backup.json plus one media/ entry per avatar. parsePlan walks the zip entries, keeps every
 * table's raw rows and rebuilds typed family rows from them, so RestorePlan serves both a verbatim
 * restore and the typed merges.
 */
package io.github.ixveren.jiarenxia.data.backup

import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDate
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.LivingStatus
import io.github.ixveren.jiarenxia.core.model.Person
import io.github.ixveren.jiarenxia.core.model.PhoneNumber
import io.github.ixveren.jiarenxia.core.model.Relationship
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.core.model.ReminderOffset
import io.github.ixveren.jiarenxia.core.model.ReminderPreference
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** 一个备份包读出的全部内容。[tables] 是每张表的行（列名 → 值），恢复时原样写回。 */
class RestorePlan(
    val kind: String,
    val summary: BackupSummary,
    val sharedBy: String?,
    val persons: List<Person>,
    val phones: List<PhoneNumber>,
    val relationships: List<Relationship>,
    val importantDates: List<ImportantDate>,
    val reminderPreferences: List<ReminderPreference>,
    val reminderOffsets: List<ReminderOffset>,
    val tables: Map<String, List<JSONObject>>,
    val media: Map<String, ByteArray>,
) {
    /**
     * True only when the root kind equals KIND_SHARE; KIND_BACKUP or any other string counts as
     * not a share.
     */
    val isShare: Boolean get() = kind == BackupJson.KIND_SHARE

    /** 分享人记下的来源：他家的人 → 先前分享给他的那一家里的 id（他的别名表）。 */
    val personOrigins: Map<String, String>
        get() = tables[BackupJson.ALIASES_TABLE].orEmpty().associate { it.getString("localPersonId") to it.getString("remotePersonId") }
}

/**
 * 备份包的明文：一个 zip，`backup.json` 存各表的行，`media/` 存头像文件。
 * 家庭的六张表有类型化的读写（分享导出和合并要用）；其余表以列名 → 值整表携带。
 */
object BackupJson {
    /**
     * Written as the root kind field and read back verbatim into RestorePlan.kind.
     */
    const val KIND_BACKUP = "backup"
    const val KIND_SHARE = "share"
    /**
     * RestorePlan.personOrigins reads this table; each row needs string localPersonId and
     * remotePersonId, or getString throws.
     */
    const val ALIASES_TABLE = "person_aliases"
    /**
     * Only its row count is used, as BackupSummary.tasks; the rows travel as an untyped table.
     */
    const val TASKS_TABLE = "family_tasks"
    /**
     * The one entry parsePlan requires; a zip without it is rejected with an IOException.
     */
    private const val JSON_ENTRY = "backup.json"
    /**
     * Prefix of avatar entries; parsePlan strips it, so media/a.jpg is keyed as a.jpg.
     */
    private const val MEDIA = "media/"

    /** [tables] 是整表的原始行，与某张类型化表同名时取代它。 */
    fun writeZip(
        persons: List<Person> = emptyList(),
        phones: List<PhoneNumber> = emptyList(),
        relationships: List<Relationship> = emptyList(),
        importantDates: List<ImportantDate> = emptyList(),
        reminderPreferences: List<Pair<ReminderPreference, List<ReminderOffset>>> = emptyList(),
        orphanOffsets: List<ReminderOffset> = emptyList(),
        templates: List<Any> = emptyList(),
        mediaFiles: Map<String, ByteArray>,
        exportedAt: Long,
        appVersionName: String,
        kind: String,
        sharedByPersonId: String?,
        tables: Map<String, JSONArray> = emptyMap(),
    ): ByteArray {
        // Maps table name to an array of row objects and becomes the tables field of the root.
        val all = JSONObject()
        // A later call for the same name replaces the earlier array, which is why the raw tables
        // loop runs after the typed ones.
        fun <T> put(name: String, items: List<T>, row: (T) -> JSONObject) =
            all.put(name, JSONArray().apply { items.forEach { put(row(it)) } })
        // These keys are the ones parsePlan reads back, so renaming a key on one side only breaks
        // the round trip.
        put("persons", persons) {
            row("id" to it.id, "name" to it.name, "gender" to it.gender, "isSelf" to it.isSelf,
                "livingStatus" to it.livingStatus, "avatarPath" to it.avatarPath, "note" to it.note,
                "createdAt" to it.createdAt, "customTitle" to it.customTitle)
        }
        put("phones", phones) {
            row("id" to it.id, "personId" to it.personId, "number" to it.number, "isPrimary" to it.isPrimary, "note" to it.note)
        }
        put("relationships", relationships) {
            row("id" to it.id, "sourcePersonId" to it.sourcePersonId, "targetPersonId" to it.targetPersonId, "type" to it.type)
        }
        // A null year is written as JSON null, which parsePlan's isNull check turns back into a
        // null year.
        put("important_dates", importantDates) {
            row("id" to it.id, "personId" to it.personId, "type" to it.type, "year" to it.year, "month" to it.month,
                "day" to it.day, "calendarType" to it.calendarType, "isLeapMonth" to it.isLeapMonth, "note" to it.note)
        }
        // Only the preference half of each pair goes here; the offset halves are flattened into
        // the next table.
        put("reminder_preferences", reminderPreferences.map { it.first }) {
            row("id" to it.id, "importantDateId" to it.importantDateId, "enabled" to it.enabled)
        }
        // Offsets from every pair come first, then orphanOffsets: pairs holding 2 and 1 offsets
        // plus 1 orphan give 4 rows.
        put("reminder_offsets", reminderPreferences.flatMap { it.second } + orphanOffsets) {
            row("id" to it.id, "reminderPreferenceId" to it.reminderPreferenceId, "daysBefore" to it.daysBefore)
        }
        // Raw tables go last, so a same-named entry such as persons from a database dump replaces
        // the typed array above.
        tables.forEach { (name, rows) -> all.put(name, rows) }
        // format is fixed at 1 and parsePlan does not check it; a missing sharedBy is written as
        // explicit JSON null so str reads it back as null.
        val json = JSONObject()
            .put("format", 1)
            .put("kind", kind)
            .put("exportedAt", exportedAt)
            .put("appVersionName", appVersionName)
            .put("sharedBy", sharedByPersonId ?: JSONObject.NULL)
            .put("templates", JSONArray(templates))
            .put("tables", all)
        // Built in memory; use closes the ZipOutputStream, which finishes the archive before
        // toByteArray reads the bytes.
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry(JSON_ENTRY))
            // Kotlin's toByteArray defaults to UTF-8, matching the String(data) decode in
            // parsePlan.
            zip.write(json.toString().toByteArray())
            // putNextEntry closes the previous entry, so each avatar's bytes land in their own
            // media/ entry.
            mediaFiles.forEach { (name, data) ->
                zip.putNextEntry(ZipEntry(MEDIA + name))
                zip.write(data)
            }
        }
        return bytes.toByteArray()
    }

    /**
     * Throws IOException when no backup.json entry is found, and an org.json or
     * IllegalArgumentException when a typed row lacks a field or names an unknown enum constant.
     */
    fun parsePlan(zip: ByteArray): RestorePlan {
        var json: JSONObject? = null
        val media = HashMap<String, ByteArray>()
        // The sequence ends at the first null nextEntry; readBytes reads only the current entry's
        // data.
        ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.forEach { entry ->
                val data = input.readBytes()
                // A later backup.json entry overwrites an earlier one; entries with any other name
                // outside media/ are read and dropped.
                if (entry.name == JSON_ENTRY) json = JSONObject(String(data))
                else if (entry.name.startsWith(MEDIA)) media[entry.name.removePrefix(MEDIA)] = data
            }
        }
        val root = json ?: throw IOException("不是家人侠备份文件")
        // Every table is kept raw, including those that also get typed readers below.
        val t = root.getJSONObject("tables")
        val tables = t.keys().asSequence().associateWith { name ->
            t.getJSONArray(name).let { a -> List(a.length()) { a.getJSONObject(it) } }
        }
        // A table missing from the package yields an empty list rather than an error.
        fun <T> typed(name: String, of: (JSONObject) -> T) = tables[name].orEmpty().map(of)
        val persons = typed("persons") {
            Person(it.getString("id"), it.getString("name"), Gender.valueOf(it.getString("gender")),
                it.bool("isSelf"), LivingStatus.valueOf(it.getString("livingStatus")), it.str("avatarPath"),
                it.str("note"), it.getLong("createdAt"), it.str("customTitle"))
        }
        val relationships = typed("relationships") {
            Relationship(it.getString("id"), it.getString("sourcePersonId"), it.getString("targetPersonId"),
                RelationshipType.valueOf(it.getString("type")))
        }
        // month and day must be present; only year may be null.
        val dates = typed("important_dates") {
            ImportantDate(it.getString("id"), it.getString("personId"), ImportantDateType.valueOf(it.getString("type")),
                if (it.isNull("year")) null else it.getInt("year"), it.getInt("month"), it.getInt("day"),
                CalendarType.valueOf(it.getString("calendarType")), it.bool("isLeapMonth"), it.str("note"))
        }
        // Dates are split by isBirthday, so birthdays plus anniversaries equal all dates; avatars
        // counts media entries rather than persons with a path; selfName is the first person
        // flagged isSelf, or null.
        return RestorePlan(
            kind = root.getString("kind"),
            summary = BackupSummary(
                root.getLong("exportedAt"),
                root.getString("appVersionName"),
                persons.size,
                relationships.size,
                dates.count { it.type.isBirthday() },
                media.size,
                tables[TASKS_TABLE].orEmpty().size,
                dates.count { !it.type.isBirthday() },
                persons.firstOrNull { it.isSelf }?.name,
            ),
            sharedBy = root.str("sharedBy"),
            persons = persons,
            phones = typed("phones") {
                PhoneNumber(it.getString("id"), it.getString("personId"), it.getString("number"), it.bool("isPrimary"), it.str("note"))
            },
            relationships = relationships,
            importantDates = dates,
            reminderPreferences = typed("reminder_preferences") {
                ReminderPreference(it.getString("id"), it.getString("importantDateId"), it.bool("enabled"))
            },
            reminderOffsets = typed("reminder_offsets") {
                ReminderOffset(it.getString("id"), it.getString("reminderPreferenceId"), it.getInt("daysBefore"))
            },
            tables = tables,
            media = media,
        )
    }

    /** 一行，按 SQLite 的存法：布尔为 1/0，枚举为名字。 */
    private fun row(vararg cols: Pair<String, Any?>) = JSONObject().apply {
        // Null is put as JSONObject.NULL so the key stays; a plain null put would remove the key.
        cols.forEach { (k, v) ->
            put(k, when (v) {
                null -> JSONObject.NULL
                is Boolean -> if (v) 1 else 0
                is Enum<*> -> v.name
                else -> v
            })
        }
    }

    /**
     * A missing key and a JSON null both read as null.
     */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
    /**
     * optInt gives 0 for a missing key, so an absent boolean reads as false, and any non-zero
     * number as true.
     */
    private fun JSONObject.bool(key: String): Boolean = optInt(key) != 0
}
