/*
 * Turns the single Room pairing row into a SpousePairing, keeps the reader or card role, and
 * records the pairing after a merge. The person map is stored as one string of key=value lines,
 * which encode and decode convert to and from a map. recordMerge reads the old row before deleting
 * it. When the pairing id is unchanged, the earlier mapping carries over, and the last role
 * carries over in every case.
 */
package io.github.ixveren.jiarenxia.domain.merge

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import io.github.ixveren.jiarenxia.core.model.TapPairing
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/** 已建立的夫妻配对：对方手机上的“我”，及对方的人 → 本机的人。 */
data class SpousePairing(
    val pairingId: String,
    val peerSelfId: String,
    val spouseSelfId: String,
    val personMap: Map<String, String>,
    val lastRoleReader: Boolean?,
)

/** 配对记录（Room 表 tap_pairing，一台手机一条）与没有配对时记住的读卡/卡片角色。 */
@Singleton
class SpousePairingStore @Inject constructor(
    private val db: AppDatabase,
    private val prefs: DataStore<Preferences>,
) {
    private val keyRole = booleanPreferencesKey("tap_preferred_role_reader")

    /**
     * Null when the DAO has no row; otherwise the stored string is decoded back into personMap.
     */
    suspend fun current(): SpousePairing? = db.tapPairingDao().current()?.let { p ->
        SpousePairing(p.pairingId, p.peerSelfId, p.spouseSelfId, decode(p.personMap), p.lastRoleReader)
    }

    /**
     * Reads only the first emission from DataStore; null until rememberRole has run once.
     */
    suspend fun preferredRole(): Boolean? = prefs.data.first()[keyRole]

    suspend fun rememberRole(reader: Boolean) {
        // Kept in preferences as well, so the role is remembered even when no pairing row exists.
        prefs.edit { it[keyRole] = reader }
        db.tapPairingDao().setLastRole(reader)
    }

    /** 合并后记下配对；在 importMerge 的事务里调用。映射在上一次的基础上补全。 */
    suspend fun recordMerge(
        pairingId: String,
        peerSelfId: String,
        spouseSelfId: String,
        plan: SpouseMerge.MergePlan,
        payloadSha: String?,
    ) {
        val old = db.tapPairingDao().current()
        // Mappings from an earlier merge of the same pairing are kept, and plan.mapping wins on
        // duplicate keys because it is on the right of +. Example: old {a=x}, plan {a=z, b=y}
        // gives {a=z, b=y}. With a different pairing id, only plan.mapping is used.
        val map = (old?.takeIf { it.pairingId == pairingId }?.let { decode(it.personMap) } ?: emptyMap()) + plan.mapping
        // The old row is cleared first, keeping to one row per phone even when the pairing id
        // changes.
        db.tapPairingDao().deletePairing()
        db.tapPairingDao().upsert(
            TapPairing(pairingId, peerSelfId, spouseSelfId, encode(map), payloadSha, old?.lastRoleReader),
        )
    }

    /**
     * decode splits at the first '=', so a value may contain '=' but a key may not.
     */
    private fun encode(m: Map<String, String>) = m.entries.joinToString("\n") { "${it.key}=${it.value}" }

    /**
     * Lines without '=' are dropped, so an empty string gives an empty map; on a repeated key the
     * later line wins.
     */
    private fun decode(s: String): Map<String, String> =
        s.lineSequence().mapNotNull { l -> l.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
}
