package com.belnetix.app.core

import android.content.Context

/**
 * 隧道/核心网关。[isAvailable] 为 false 时，[unavailableReason] 给出用户可读的原因。
 */
interface CoreGateway {

    /** 当前构建能否真正拉起隧道。 */
    val isAvailable: Boolean

    /** 不可用时的可读原因；可用时为 null。 */
    val unavailableReason: String?

    /** 以给定配置启动隧道。 */
    fun start(context: Context, configJson: String, nodeName: String)

    /** 停止隧道。 */
    fun stop(context: Context)
}
