/*
 * Carries app update metadata as a serializable value; every field has a default, so missing keys
 * decode as zero or empty.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateInfo(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val minVersionCode: Int = 0,
    val releasedAt: String = "",
    val packageUrl: String = "",
    val sha256: String = "",
    val changelog: List<AppChangelogEntry> = emptyList(),
)
