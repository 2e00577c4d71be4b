package com.belnetix.app.service

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stands for the system's tun under Robolectric, which has none: String addresses need libcore,
 * establish() gets null and detachFd() needs libcore too. Records what the tun was opened with.
 */
@Implements(VpnService.Builder::class)
class TunBuilderShadow {
    @RealObject private lateinit var real: VpnService.Builder
    private val parts = mutableListOf<String>()

    @Implementation fun setMtu(mtu: Int) = real.also { parts += "mtu=$mtu" }
    @Implementation fun addAddress(a: String, p: Int) = real.also { parts += "$a/$p" }
    @Implementation fun addRoute(a: String, p: Int) = real.also { parts += "$a/$p" }

    @Implementation fun establish(): ParcelFileDescriptor {
        opened = parts.joinToString(" ")
        val file = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        // No real descriptor to hand over; this number is never an open one.
        return object : ParcelFileDescriptor(file) { override fun detachFd() = Int.MAX_VALUE }
    }

    companion object {
        @Volatile var opened: String? = null
    }
}
