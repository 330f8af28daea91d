/*
 * Declares suspending seed and reset calls with an optional role, plus per-role name and asset
 * lookups.
 */
package io.github.ixveren.jiarenxia.data.demo

interface DemoSeed {
    suspend fun seedIfEmpty(role: String = ""): Boolean
    suspend fun resetDemo(role: String = ""): Boolean
    fun displayName(): String?
    fun displayNameFor(role: String): String?
    fun assetFor(role: String): String?
}
