package com.belnetix.app.data

/** 一个 selector 代理组的健康快照。 */
data class GroupHealth(
    val tag: String,
    /** 当前选中的 outbound tag（null = 没组/没选中）。 */
    val selected: String?,
    /** 组内每个候选 outbound tag → 最近一次存活性（true=通 / false=不通 / key 不存在=未知）。 */
    val memberAlive: Map<String, Boolean>,
)
