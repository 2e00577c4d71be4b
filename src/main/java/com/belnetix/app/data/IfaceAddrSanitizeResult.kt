/*
 * Carries sanitized addresses with counts of zone-stripped and dropped entries.
 */
package com.belnetix.app.data

data class IfaceAddrSanitizeResult(
    val addresses: List<String>,
    val zoneStripped: Int,
    val dropped: Int,
)
