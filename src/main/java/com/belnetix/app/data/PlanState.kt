/*
 * Declares three plan states; ordinal order is NONE, EXPIRED, ACTIVE.
 */
package com.belnetix.app.data

/** 订阅方案状态。 */
enum class PlanState {
    NONE,

    EXPIRED,

    ACTIVE,
}
