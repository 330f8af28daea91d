package io.github.ixveren.jiarenxia.data.backup

/** What a backup file holds, shown before it is restored. [createdAt] is epoch milliseconds. */
data class BackupSummary(
    val createdAt: Long?,
    val appVersionName: String,
    val persons: Int,
    val relationships: Int,
    val birthdays: Int,
    val avatars: Int,
    val tasks: Int,
    val anniversaries: Int,
    val selfName: String?,
)
