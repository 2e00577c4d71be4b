/*
 * Connection states carried by CoreStatus; CoreEvents starts at DISCONNECTED.
 */
package com.belnetix.app.core

/** 核心连接状态，含中间态。 */
enum class CoreState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR,
}
