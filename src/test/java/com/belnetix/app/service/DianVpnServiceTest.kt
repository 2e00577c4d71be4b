/*
 * Runs DianVpnService under Robolectric, with TunBuilderShadow recording how the tun is opened.
 * Each test builds a vless run config aimed at loopback ports and starts it through CoreProvider,
 * then builds a service controller from the intent that call queued. Progress is read from the
 * CoreEvents status and from StartTrace lines. The tests cover a full connect and stop, the error
 * when VPN consent is missing, and failover from a node whose port refuses connections to one that
 * is listening.
 */
package com.belnetix.app.service

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import com.belnetix.app.R
import com.belnetix.app.awaitUntil
import com.belnetix.app.core.CoreEvents
import com.belnetix.app.core.CoreProvider
import com.belnetix.app.core.CoreState
import com.belnetix.app.core.CoreStatus
import com.belnetix.app.data.ConfigBuilder
import com.belnetix.app.data.SecureStore
import com.belnetix.app.data.StartTrace
import com.belnetix.app.data.Subscription
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunBuilderShadow::class])
class DianVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A run config of vless nodes on 127.0.0.1, as the app prepares it. */
    private fun config(vararg nodes: Pair<String, Int>, pinned: String? = null) = ConfigBuilder.prepare(
        Subscription.configFromLinks(Subscription.parseShareLinks(nodes.joinToString("\n") { "vless://id@127.0.0.1:${it.second}#${it.first}" })),
        SecureStore.MODE_FAST, pinned,
    )

    /** Connects through the gateway and runs the service with the intent it sent. */
    private fun connect(config: String): ServiceController<DianVpnService> {
        // Under Robolectric a started service does not run on its own; the intent is only queued
        // in the shadow application, and the service runs once the controller built from it gets
        // startCommand.
        CoreProvider.get(app).start(app, config, "香港·01")
        return Robolectric.buildService(DianVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun connectOpensTunAndStopDisconnects() {
        // A null prepare result means consent is already granted; the consent test leaves it unset
        // and ends in ERROR.
        ShadowVpnService.setPrepareResult(null)
        // The default network is loopback, so the core reads the interface list for it.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { interfaceName = "lo" })
        // Collects every state change, so the exact sequence can be asserted after the stop.
        val states = mutableListOf<CoreState>()
        val listener: (CoreStatus) -> Unit = { states += it.state }
        CoreEvents.addListener(listener)
        try {
            val svc = connect(config("香港·01" to 1))
            assertTrue(awaitUntil { CoreEvents.status.state == CoreState.CONNECTED })
            // The tun must be opened with MTU 9000, an IPv4 /30 and an IPv6 /126 address, and
            // default routes for both families, in the order the builder calls were made.
            assertEquals("mtu=9000 172.19.0.1/30 fdfe:dcba:9876::1/126 0.0.0.0/0 ::/0", TunBuilderShadow.opened)
            // At least one interface-list line must have been traced that does not report addr=0.
            assertTrue(StartTrace.snapshot().any { "[iface_list] n=" in it && "addr=0" !in it })
            // With the tunnel up, the app's own default network is the VPN; the core keeps the one below.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
            shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { interfaceName = "tun0" })
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build())
            // Idling the main looper lets queued main-thread work react to the switched default
            // network.
            shadowOf(Looper.getMainLooper()).idle()
            // The last interface push must still name lo at index 1 rather than the tun0 now
            // reported as the default.
            assertTrue(StartTrace.snapshot().last { "[iface_push_begin]" in it }.endsWith("name=lo index=1"))
            CoreProvider.get(app).stop(app)
            // Stopping also goes through a queued intent, and it is fed to the same controller so
            // that this service instance tears down and stops itself.
            svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            // The listener must have seen exactly these four states in this order, with no ERROR
            // and no repeats.
            assertEquals(
                listOf(CoreState.CONNECTING, CoreState.CONNECTED, CoreState.DISCONNECTING, CoreState.DISCONNECTED),
                states,
            )
            assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        } finally {
            CoreEvents.removeListener(listener)
        }
    }

    @Test
    fun startWithoutVpnConsentIsAnError() {
        val svc = connect(config("香港·01" to 1))
        // This test leaves the prepare result unset, so consent counts as missing and the core
        // ends in ERROR with this message.
        assertTrue(awaitUntil { CoreEvents.status.state == CoreState.ERROR })
        assertEquals("未获得 VPN 授权", CoreEvents.status.message)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }

    @Test
    fun deadCountryIsLeftForTheLiveOne() {
        ShadowVpnService.setPrepareResult(null)
        ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use { live ->
            val closed = ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use { it.localPort }
            // The closed port comes from a socket that was opened and closed at once, so
            // connecting to it is refused, while live keeps listening until the block ends;
            // pinning the dead Hong Kong node forces a failover.
            val svc = connect(config("香港·01" to closed, "日本·01" to live.localPort, pinned = "香港·01"))
            val looper = shadowOf(Looper.getMainLooper())
            // Each poll advances the main looper by five seconds, so the timers behind the
            // failover fire without real waiting.
            assertTrue(awaitUntil { looper.idleFor(Duration.ofSeconds(5)); CoreEvents.status.notice != null })
            assertEquals(app.getString(R.string.vpn_failover_switched, "日本"), CoreEvents.status.notice)
            // After failover the node name shows the 自动 prefix with the country, not the node's
            // own name.
            assertEquals("自动·日本", CoreEvents.status.nodeName)
            // The service is destroyed while the live socket is still open, before use closes it.
            svc.destroy()
        }
    }
}
