/*
 * Holds subscription details, and planState classifies the plan by passing its fields and the
 * caller's time to classifyPlan.
 */
package com.belnetix.app.data

data class SubscribeInfo(
    val subscribeUrl: String,
    val planName: String?,
    val planId: Int?,
    val hasPlan: Boolean,
    val expiredAtSec: Long,
    val usedBytes: Long,
    val totalBytes: Long,
    val deviceLimit: Int,
) {
    fun planState(nowSec: Long): PlanState = classifyPlan(hasPlan, expiredAtSec, nowSec)
}
