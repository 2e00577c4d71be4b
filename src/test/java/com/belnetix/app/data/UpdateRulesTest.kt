/*
 * Checks the pure update rules: the order in which decideUpdate weighs the installed code, the
 * minimum code, the halt flag and the rollout bucket; the manifests that parseManifest refuses;
 * and the auto-check and snooze timers.
 */
package com.belnetix.app.data

import com.belnetix.app.data.UpdateDecision.FORCED
import com.belnetix.app.data.UpdateDecision.OPTIONAL
import com.belnetix.app.data.UpdateDecision.UP_TO_DATE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    /**
     * Every case shares latest code 5 and name 0.5, and only the minimum code, rollout percent and
     * halt flag vary.
     */
    private fun m(min: Int = 0, rollout: Int = 100, halt: Boolean = false) =
        VersionManifest(5, "0.5", min, "https://u.example/a.apk", "a".repeat(64), "", rollout, halt)

    @Test
    fun decideUpdateInContractOrder() {
        assertEquals(UP_TO_DATE, decideUpdate(5, m(min = 5, halt = true), 0)) // up to date beats all
        assertEquals(FORCED, decideUpdate(2, m(min = 3, rollout = 0, halt = true), 99)) // forced beats halt, rollout
        assertEquals(UP_TO_DATE, decideUpdate(3, m(halt = true), 0))
        // The third argument works as a bucket: with rollout 30, bucket 29 gets OPTIONAL and
        // bucket 30 is left UP_TO_DATE, so only buckets below the percent are offered.
        assertEquals(UP_TO_DATE, decideUpdate(3, m(rollout = 30), 30))
        assertEquals(OPTIONAL, decideUpdate(3, m(rollout = 30), 29))
    }

    @Test
    fun parseManifestRefusals() {
        fun raw(sha: String = "AB".repeat(32), url: String = "https://u.example/a.apk", min: Int = 1, rollout: Int = 100) =
            """{"latest_version":{"version_code":5,"version_name":"0.5"},"minimum_version_code":$min,
               "update_url":"$url","apk_sha256":"$sha","rollout_percent":$rollout}"""
        // Upper-case hex is accepted and stored lower-cased.
        assertEquals("ab".repeat(32), parseManifest(raw())!!.apkSha256)
        assertNull(parseManifest(raw(sha = "ab".repeat(31))))
        assertNull(parseManifest(raw(sha = "g".repeat(64))))
        assertNull(parseManifest(raw(url = "http://u.example/a.apk")))
        // A minimum code of 6, above the latest code of 5, is refused.
        assertNull(parseManifest(raw(min = 6)))
        // The rollout percent must lie within 0..100, so both 101 and -1 are refused.
        assertNull(parseManifest(raw(rollout = 101)))
        assertNull(parseManifest(raw(rollout = -1)))
    }

    @Test
    fun checkAndSnoozeTimers() {
        assertTrue(autoCheckDue(0, 1))
        // The check is due only once the full interval has passed, so one millisecond short is not
        // due.
        assertFalse(autoCheckDue(1_000, 1_000 + AUTO_CHECK_INTERVAL_MS - 1))
        assertTrue(autoCheckDue(1_000, 1_000 + AUTO_CHECK_INTERVAL_MS))
        // The prompt is snoozed only while the second argument is below the first, so equal values
        // end the snooze.
        assertTrue(promptSnoozed(2_000, 1_999))
        assertFalse(promptSnoozed(2_000, 2_000))
    }
}
