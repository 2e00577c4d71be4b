@file:JvmName("SecureStoreKt")

package com.belnetix.app.data

/**
 * 会员分类——纯函数。
 * `expiredAtSec` / `nowSec` 都是 Unix 秒；`hasPlan` = (planId>0 || planName!=null)。
 */
fun classifyPlan(hasPlan: Boolean, expiredAtSec: Long, nowSec: Long): PlanState = when {
    !hasPlan -> PlanState.NONE
    // With nowSec = 100, expiredAtSec = 100 is EXPIRED and 101 is ACTIVE. A value of 0 or less is
    // ACTIVE.
    expiredAtSec in 1..nowSec -> PlanState.EXPIRED
    else -> PlanState.ACTIVE
}
