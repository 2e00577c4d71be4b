/*
 * Drives the tunnel by sending intents to DianVpnService. Start carries the config JSON and node
 * name as extras, and stop sends only the stop action.
 */
package com.belnetix.app.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belnetix.app.service.DianVpnService

/**
 * 网关实现：把启停动作交给 [DianVpnService]。
 */
object LibboxGateway : CoreGateway {
    /**
     * Always reports available, so callers never get an unavailable reason.
     */
    override val isAvailable: Boolean = true
    override val unavailableReason: String? = null

    override fun start(context: Context, configJson: String, nodeName: String) {
        val intent = Intent(context, DianVpnService::class.java).apply {
            action = DianVpnService.ACTION_START
            putExtra(DianVpnService.EXTRA_CONFIG, configJson)
            putExtra(DianVpnService.EXTRA_NODE, nodeName)
        }
        // Unlike in stop, a failure here is not caught and reaches the caller.
        ContextCompat.startForegroundService(context, intent)
    }

    override fun stop(context: Context) {
        val intent = Intent(context, DianVpnService::class.java).apply {
            action = DianVpnService.ACTION_STOP
        }
        // 经 startService 送停止动作；失败时静默忽略。
        runCatching { context.startService(intent) }
    }
}
