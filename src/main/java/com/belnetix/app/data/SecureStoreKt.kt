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

/** 权限档位：planId 3 为铂金、2 为青铜；只有套餐名的按青铜；无套餐单独一档。 */
enum class Tier { NONE, BRONZE, PLATINUM }

fun tierOf(planId: Int, planName: String?): Tier = when {
    planId == 3 -> Tier.PLATINUM
    planId > 0 || planName != null -> Tier.BRONZE
    else -> Tier.NONE
}

/** 铂金按用户自选模式运行，其余档位一律 [SecureStore.MODE_FAST]。 */
fun tierEffectiveMode(tier: Tier, mode: String): String =
    if (tier == Tier.PLATINUM) mode else SecureStore.MODE_FAST

/** 铂金按用户所选节点运行，其余档位自动选择（null）。 */
fun tierEffectiveNodeTag(tier: Tier, selectedNodeTag: String?): String? =
    if (tier == Tier.PLATINUM) selectedNodeTag else null
