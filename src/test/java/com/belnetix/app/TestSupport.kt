package com.belnetix.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the paused main looper until [cond] holds or [timeoutMs] passes; background threads go on meanwhile. */
fun awaitUntil(timeoutMs: Long = 30_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    return cond()
}
