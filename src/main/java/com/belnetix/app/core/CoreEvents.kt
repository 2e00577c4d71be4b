/*
 * Holds the latest core status and pushes each posted status to the registered listeners.
 */
package com.belnetix.app.core

import java.util.concurrent.CopyOnWriteArrayList

/** 核心状态变化的对外通道。 */
object CoreEvents {

    @Volatile
    var status: CoreStatus = CoreStatus(CoreState.DISCONNECTED)
        private set

    private val listeners = CopyOnWriteArrayList<(CoreStatus) -> Unit>()

    fun addListener(listener: (CoreStatus) -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: (CoreStatus) -> Unit) {
        listeners -= listener
    }

    fun post(status: CoreStatus) {
        // The status is stored before notifying, so listeners that read status see the value being
        // delivered. Listeners run on the posting thread.
        this.status = status
        for (listener in listeners) {
            listener(status)
        }
    }
}
