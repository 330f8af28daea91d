/*
 * Result types for the update check: a release described by the manifest, a manifest fetch that
 * either succeeded or failed with a reason, and the check's outcome of update, up to date or
 * failure.
 */
package io.github.ixveren.jiarenxia.data.update

/** One release as the version manifest describes it. */
data class LatestRelease(
    val versionCode: Int,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val url: String,
    val notes: String,
)

sealed class ManifestFetch {
    data class Ok(val release: LatestRelease) : ManifestFetch()
    data class Error(val reason: String) : ManifestFetch()
}

sealed class CheckResult {
    data class Update(val release: LatestRelease) : CheckResult()
    data object UpToDate : CheckResult()
    data class Failed(val message: String) : CheckResult()
}
