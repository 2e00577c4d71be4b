package com.belnetix.app.data

/**
 * 远程版本清单。
 *
 *   - latestCode：最新 versionCode。
 *   - minimumCode：最低可接受版本；installed < minimum → 强制更新。
 *   - apkSha256：APK 的 SHA-256。
 *   - rolloutPercent：分群上线比例。
 *   - halt：撤回开关。
 */
data class VersionManifest(
    val latestCode: Int,
    val latestName: String,
    val minimumCode: Int,
    val updateUrl: String,
    val apkSha256: String,
    val notes: String,
    val rolloutPercent: Int,
    val halt: Boolean,
) {
    /** installed < minimum → 强制更新。 */
    fun forces(installedCode: Int): Boolean = installedCode < minimumCode
}
