package com.belnetix.app.data

import java.util.Locale
import java.util.zip.CRC32
import org.json.JSONObject

/* ====== Security-critical update decision logic (pure) ====== */

const val MANIFEST_PATH = "app-version.json"

const val AUTO_CHECK_INTERVAL_MS = 24 * 3_600_000L // automatic checks at most once per day

const val UPDATE_SNOOZE_MS = 72 * 3_600_000L // re-prompt delay after a snooze

/**
 * Validate the OTA manifest JSON. Returns null on ANY shape/security problem so a malformed or
 * attacker-truncated manifest can never drive an update.
 */
fun parseManifest(raw: String): VersionManifest? {
    return try {
        val obj = JSONObject(raw)
        val latest = obj.optJSONObject("latest_version") ?: return null
        val latestCode = latest.optInt("version_code", -1)
        if (latestCode <= 0) return null
        val latestName = latest.optString("version_name")
        if (latestName.isBlank()) return null
        val minCode = obj.optInt("minimum_version_code", 0)
        if (minCode < 0 || minCode > latestCode) return null
        val url = obj.optString("update_url")
        if (!url.startsWith("https://") || url.length <= "https://".length) return null
        val sha = obj.optString("apk_sha256").lowercase(Locale.ROOT)
        if (!Regex("^[0-9a-f]{64}$").matches(sha)) return null
        val rollout = obj.optInt("rollout_percent", 100)
        if (rollout !in 0..100) return null
        return VersionManifest(
            latestCode, latestName, minCode, url, sha,
            obj.optString("notes"), rollout, obj.optBoolean("halt", false)
        )
    } catch (_: Throwable) {
        null
    }
}

/** Stable 0..99 bucket from the install id (CRC32, JVM-stable — NOT String.hashCode) for staged rollout. */
fun rolloutBucket(installId: String): Int {
    val crc = CRC32()
    crc.update(installId.toByteArray(Charsets.UTF_8))
    return (crc.value % 100L).toInt()
}

/** Outcome of [decideUpdate]. */
enum class UpdateDecision { UP_TO_DATE, FORCED, OPTIONAL }

/**
 * The policy decision. ORDER IS THE CONTRACT:
 *  1. up-to-date wins over EVERYTHING (halt, rollout, snooze) → showing nothing is safe.
 *  2. below the hard floor → FORCED (immune to halt + rollout, so a bad optional release can be rescued).
 *  3. halt stops OPTIONAL prompts → UP_TO_DATE.
 *  4. bucket outside the rollout → UP_TO_DATE (not eligible yet).
 *  5. otherwise → OPTIONAL.
 */
fun decideUpdate(installedCode: Int, m: VersionManifest, bucket: Int): UpdateDecision = when {
    installedCode >= m.latestCode -> UpdateDecision.UP_TO_DATE
    installedCode < m.minimumCode -> UpdateDecision.FORCED
    m.halt -> UpdateDecision.UP_TO_DATE
    bucket !in 0..<m.rolloutPercent -> UpdateDecision.UP_TO_DATE
    else -> UpdateDecision.OPTIONAL
}

fun autoCheckDue(lastCheckMs: Long, nowMs: Long): Boolean =
    lastCheckMs <= 0L || nowMs - lastCheckMs >= AUTO_CHECK_INTERVAL_MS

fun promptSnoozed(snoozeUntilMs: Long, nowMs: Long): Boolean = nowMs < snoozeUntilMs

/** -1 = indeterminate (total size unknown). */
fun downloadPercent(readBytes: Long, totalBytes: Long): Int =
    if (totalBytes <= 0L) -1 else (readBytes * 100L / totalBytes).toInt().coerceIn(0, 100)

fun mbText(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)
