/*
 * Connects an Android VpnService to the libbox core. When the core asks for a tunnel, openTun
 * copies the TunOptions into a VpnService.Builder, establishes the interface and hands the raw
 * file descriptor to the core. After that, the core protects its own sockets through
 * autoDetectInterfaceControl and enumerates interfaces through getInterfaces.
 * startDefaultInterfaceMonitor registers a ConnectivityManager callback that pushes changes of the
 * underlying default network to the core's listener until closeDefaultInterfaceMonitor detaches
 * it. The remaining hooks either post or cancel notifications, return fixed defaults, or record a
 * StartTrace mark and throw, with small counters and a name set keeping startup trace output
 * short.
 */
package com.belnetix.app.service

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build

import androidx.core.app.NotificationCompat

import com.belnetix.app.R
import com.belnetix.app.data.AppLocale
import com.belnetix.app.data.sanitizeInterfaceAddresses
import com.belnetix.app.data.StartTrace

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.InetAddress
import java.net.NetworkInterface

/**
 * sing-box PlatformInterface 的 Tun 模式实现。
 *
 * 只实现 Tun 核心路径；其余（WIFI/邻居/平台 shell/bridge）返回保守默认或抛出“不支持”。
 */
class DianPlatformInterface(
    private val service: DianVpnService,
    private val onDefaultNetworkChanged: () -> Unit,
) : PlatformInterface {

    /**
     * Written by the monitor start and close methods and read by pushDefaultInterface from
     * connectivity callbacks, which can arrive on another thread. A null value makes every push a
     * no-op.
     */
    @Volatile
    private var interfaceListener: InterfaceUpdateListener? = null
    /**
     * Non-null only while a callback is registered. The start method checks it so that repeated
     * starts never register a second callback.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Resolved on first use, so the service context is only queried when an interface or network
     * lookup actually happens.
     */
    private val connectivity: ConnectivityManager by lazy {
        service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // StartTrace 诊断。protect/iface/notify/WIFI/邻居 这类一启动扎堆触发的低频回调，
    // 用 markOnce 压成每名称一行。
    private val onceMarked = HashSet<String>()
    /**
     * HashSet.add returns false for a name already seen, so only the first call per name writes a
     * trace line and the detail of later calls is dropped. The lock guards the set because callers
     * can run on different threads.
     */
    private fun markOnce(name: String, detail: String = "") {
        synchronized(onceMarked) { if (!onceMarked.add(name)) return }
        StartTrace.mark(name, detail)
    }

    /**
     * Records the failure together with the throwable, then rethrows so the core still receives
     * the original error.
     */
    override fun openTun(options: TunOptions): Int {
        StartTrace.mark("tun_open_begin")
        try {
            return openTunInner(options)
        } catch (t: Throwable) {
            StartTrace.fail("tun_open", t)
            throw t
        }
    }

    /**
     * VpnService.prepare returns non-null while user consent is missing, so the tunnel is refused
     * before any builder work. Steps then run in order: addresses, routes, DNS, app filters,
     * proxy, trace line, and establish last, because establish uses everything configured so far.
     */
    private fun openTunInner(options: TunOptions): Int {
        if (VpnService.prepare(service) != null) {
            StartTrace.mark("tun_open_fail", "no-consent")
            throw Exception("未获得 VPN 授权")
        }
        val builder = service.newVpnBuilder()
            .setSession("点连")
            .setMtu(options.mtu)
        // setMetered exists from Android Q, and older versions keep the system default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        builder.setConfigureIntent(service.mainPendingIntent())
        // 诊断计数，最后写入 tun_open_options。
        var addrN = 0; var routeN = 0; var dnsN = 0

        // Each libbox iterator is drained once, and the same loop counts entries for the
        // diagnostic line.
        val addr4 = options.inet4Address
        while (addr4.hasNext()) {
            addr4.next().also { builder.addAddress(it.address(), it.prefix()); addrN++ }
        }
        val addr6 = options.inet6Address
        while (addr6.hasNext()) {
            addr6.next().also { builder.addAddress(it.address(), it.prefix()); addrN++ }
        }
        // Routes, including exclusions, are installed only when autoRoute is set, and the routes
        // counter stays 0 otherwise.
        if (options.autoRoute) {
            // Set by any route from the four lists and used to decide whether default routes are
            // needed.
            var routeAnyPrefix = false
            val r4a = options.inet4RouteAddress
            while (r4a.hasNext()) {
                r4a.next().also { builder.addRoute(it.address(), it.prefix()); routeAnyPrefix = true; routeN++ }
            }
            val r4r = options.inet4RouteRange
            while (r4r.hasNext()) {
                r4r.next().also { builder.addRoute(it.address(), it.prefix()); routeAnyPrefix = true; routeN++ }
            }
            val r6a = options.inet6RouteAddress
            while (r6a.hasNext()) {
                r6a.next().also { builder.addRoute(it.address(), it.prefix()); routeAnyPrefix = true; routeN++ }
            }
            val r6r = options.inet6RouteRange
            while (r6r.hasNext()) {
                r6r.next().also { builder.addRoute(it.address(), it.prefix()); routeAnyPrefix = true; routeN++ }
            }
            if (!routeAnyPrefix) {
                builder.addRoute("0.0.0.0", 0)
                builder.addRoute("::", 0)
            }
            // excludeRoute only exists from Android 13. On older versions exclusions are silently
            // ignored, and on newer ones a prefix that fails to parse is skipped without aborting
            // the tunnel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val ex4 = options.inet4RouteExcludeAddress
                while (ex4.hasNext()) {
                    ex4.next().also { r ->
                        runCatching { builder.excludeRoute(IpPrefix(InetAddress.getByName(r.address()), r.prefix())) }
                    }
                }
                val ex6 = options.inet6RouteExcludeAddress
                while (ex6.hasNext()) {
                    ex6.next().also { r ->
                        runCatching { builder.excludeRoute(IpPrefix(InetAddress.getByName(r.address()), r.prefix())) }
                    }
                }
            }
        }
        // A failure reading the DNS list is treated like an empty list. Blank entries are skipped,
        // and dnsN counts every non-blank entry even when addDnsServer rejected it.
        val dnsServers = runCatching { options.dnsServerAddress }.getOrNull()
        if (dnsServers != null) {
            while (dnsServers.hasNext()) {
                val server = dnsServers.next()
                if (server.isNotBlank()) {
                    runCatching { builder.addDnsServer(server) }
                    dnsN++
                }
            }
        }
        // Both lists are drained fully so the trace line can report their sizes.
        val includePkg = options.includePackage
        val includePackages = mutableListOf<String>()
        while (includePkg.hasNext()) includePackages.add(includePkg.next())
        val excludePkg = options.excludePackage
        val excludePackages = mutableListOf<String>()
        while (excludePkg.hasNext()) excludePackages.add(excludePkg.next())
        // VpnService.Builder does not allow mixing allowed and disallowed applications, so any
        // include entry wins and the exclude list is ignored. Each add runs inside runCatching so
        // an uninstalled package name is skipped.
        if (includePackages.isNotEmpty()) {
            includePackages.forEach { runCatching { builder.addAllowedApplication(it) } }
        } else {
            excludePackages.forEach { runCatching { builder.addDisallowedApplication(it) } }
        }
        // setHttpProxy is available from Android Q. Failures are swallowed, which leaves the
        // tunnel without a proxy.
        if (options.isHTTPProxyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy(
                        options.httpProxyServer,
                        options.httpProxyServerPort,
                    ),
                )
            }
        }
        // strictRoute 读取失败时记为 "?"
        val strict = runCatching { options.strictRoute.toString() }.getOrDefault("?")
        // Example detail: "mtu=9000 autoRoute=true strict=true addr=2 routes=0 dns=1 pkgs=+0/-3
        // httpProxy=false".
        StartTrace.mark(
            "tun_open_options",
            "mtu=${options.mtu} autoRoute=${options.autoRoute} strict=${strict} " +
                "addr=$addrN routes=$routeN dns=$dnsN pkgs=+${includePackages.size}/-${excludePackages.size} " +
                "httpProxy=${options.isHTTPProxyEnabled}",
        )

        // A null result means the system did not create the interface, and that is reported as a
        // failure rather than returning an invalid descriptor.
        val pfd = builder.establish()
        if (pfd == null) {
            StartTrace.mark("tun_open_fail", "establish-null")
            throw Exception("无法建立 VPN 通道（系统拒绝）")
        }
        // detachFd hands ownership of the descriptor to the caller, so the ParcelFileDescriptor no
        // longer closes it and the core is responsible for it.
        val fd = pfd.detachFd()
        StartTrace.mark("tun_open_end", "fd=$fd")
        return fd
    }

    /**
     * Called for sockets the core opens. Only the first three calls are traced, but every call is
     * protected, and a failed protect throws so the core can abort that socket.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (protectMarks < 3) {
            protectMarks += 1
            StartTrace.mark("tun_protect", "fd=$fd")
        }
        // protect 失败则抛出异常，交由核心处理。
        if (!service.protectSocket(fd)) {
            StartTrace.mark("tun_protect_fail", "fd=$fd")
            throw Exception("无法保护核心套接字（protect 失败）")
        }
    }

    /**
     * Counts traced protect calls and caps them at three.
     */
    private var protectMarks = 0

    /**
     * Answers true to the core's query, with the trace written once.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        markOnce("pi_q_autoDetectControl", "usePlatformAutoDetectInterfaceControl=true")
        return true
    }

    /**
     * ifaceListMarks caps tracing at three calls. The three totals are never reset, so each traced
     * line reports running sums over all calls made so far.
     */
    private var ifaceListMarks = 0
    private var totalZoneStripped = 0
    private var totalAddrDropped = 0
    private var totalAddrKept = 0

    /**
     * Joins two sources keyed by interface name. java.net.NetworkInterface supplies up state,
     * index, MTU, flags and addresses, and ConnectivityManager supplies transport type, DNS,
     * gateways and metering. An interface with no matching network gets TYPE_OTHER, empty DNS and
     * gateway lists, and metered false.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        // 只在前 3 次调用时记录诊断。
        val mark = ifaceListMarks < 3
        if (mark) StartTrace.mark("iface_list_begin")
        val list = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        // 以"名称→(network, lp, caps)"建索引，供下面按网卡名查找。
        val byName = HashMap<String, Triple<Network?, LinkProperties?, NetworkCapabilities?>>()
        // Networks without link properties or an interface name are skipped. If two networks
        // report the same name, the later one overwrites the earlier.
        for (net in connectivity.allNetworks) {
            val lp = connectivity.getLinkProperties(net) ?: continue
            val name = lp.interfaceName ?: continue
            byName[name] = Triple(net, lp, connectivity.getNetworkCapabilities(net))
        }
        // A null enumeration returns an empty iterator before the closing trace mark and without
        // touching the counters.
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return BoxNetworkInterfaceIterator(list)
        for (netIf in interfaces) {
            // Down interfaces are dropped, so every entry carries IFF_UP.
            if (!netIf.isUp) continue
            val iface = io.nekohasekai.libbox.NetworkInterface()
            iface.name = netIf.name
            iface.index = netIf.index
            // Reading the MTU can throw a SocketException, and the fallback is 0.
            iface.mtu = runCatching { netIf.mtu }.getOrDefault(0)
            // Example: an up loopback interface that also supports multicast gets 0x1 | 0x8 |
            // 0x1000 = 0x1009.
            var flags = IFF_UP
            if (netIf.isLoopback) flags = flags or IFF_LOOPBACK
            if (netIf.isPointToPoint) flags = flags or IFF_POINTOPOINT
            if (netIf.supportsMulticast()) flags = flags or IFF_MULTICAST
            iface.flags = flags
            // 地址交给 sanitizeInterfaceAddresses 清洗（去 zone、丢弃无效项），并累计统计。
            val raw = netIf.interfaceAddresses
                .map { it.address.hostAddress to it.networkPrefixLength.toInt() }
            // The result provides the cleaned list plus counts of zone suffixes removed and
            // entries dropped, which feed the totals.
            val clean = sanitizeInterfaceAddresses(raw)
            totalZoneStripped += clean.zoneStripped
            totalAddrDropped += clean.dropped
            totalAddrKept += clean.addresses.size
            iface.addresses = BoxStringIterator(clean.addresses)
            val triple = byName[netIf.name]
            // Checks run in order, so a network with both Wi-Fi and cellular transports is
            // reported as TYPE_WIFI.
            iface.type = when {
                triple?.third?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> TYPE_WIFI
                triple?.third?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> TYPE_CELLULAR
                triple?.third?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> TYPE_ETHERNET
                else -> TYPE_OTHER
            }
            val dnsServers = triple?.second?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList()
            iface.dnsServer = BoxStringIterator(dnsServers)
            // Gateways come only from default routes, and routes without a gateway contribute
            // nothing.
            val gateways = triple?.second?.routes?.filter { it.isDefaultRoute }
                ?.mapNotNull { it.gateway?.hostAddress }
                ?: emptyList()
            iface.gateway = BoxStringIterator(gateways)
            // A network is metered when it lacks NOT_METERED, and unknown capabilities count as
            // unmetered.
            iface.metered = triple?.third?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) } ?: false
            list.add(iface)
        }
        if (mark) {
            ifaceListMarks += 1
            StartTrace.mark(
                "iface_list",
                "n=${list.size} addr=$totalAddrKept zoneFixed=$totalZoneStripped dropped=$totalAddrDropped",
            )
        }
        return BoxNetworkInterfaceIterator(list)
    }

    // 默认网卡监听：用系统 ConnectivityManager 回调，主动推送换网信号。
    // 只在网卡（name+index+计费）真正变化时才推，不重复。
    private var lastPushedSignature: String? = null
    // 换网/网卡监听的定位日志只记头几次。
    private var pushMarks = 0

    /**
     * Stores the listener first, so the immediate push after registration can reach it. The
     * callback is registered once, and every start pushes the current state.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        StartTrace.mark("iface_monitor_start")
        interfaceListener = listener
        if (networkCallback == null) {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = pushDefaultInterface(network)
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                    pushDefaultInterface(network)
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) =
                    pushDefaultInterface(network)
                override fun onLost(network: Network) = pushDefaultInterface(null)
            }
            networkCallback = cb
            // The app's own traffic runs through its tunnel, so once the tunnel is up the app's
            // default network is the VPN itself. The core follows the best network below it.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // If the request throws, the monitor still proceeds, and the core gets only the
            // initial push with no later updates.
            runCatching { connectivity.requestNetwork(request, cb) }
        }
        // 先立刻推一次当前默认网络，让 sing-box 拿到初始网卡
        pushDefaultInterface(connectivity.activeNetwork)
        // The initial push uses activeNetwork, which can be the tunnel itself, and
        // pushDefaultInterface filters that case out.
        StartTrace.mark("iface_monitor_ready")
    }

    /**
     * VPN-transport networks are replaced by null, so the core is never pointed at its own tunnel.
     * A change is pushed only when the "name|index|metered" signature differs from the last one.
     * For example, "wlan0|30|false" followed by the same value is ignored. onDefaultNetworkChanged
     * fires only after a real push.
     */
    private fun pushDefaultInterface(network: Network?) {
        val listener = interfaceListener ?: return
        val active = network?.takeUnless {
            connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        val lp = active?.let { connectivity.getLinkProperties(it) }
        val name = lp?.interfaceName
        val caps = active?.let { connectivity.getNetworkCapabilities(it) }
        // Resolves the kernel index by name, and the index becomes -1 when the interface is
        // missing or the lookup throws.
        val index = name?.let { runCatching { NetworkInterface.getByName(it)?.index }.getOrNull() } ?: -1
        val metered = caps?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) } ?: false
        val signature = "$name|$index|$metered"
        // 网卡没变就不重复推
        if (signature == lastPushedSignature) return
        // The signature is stored before calling the listener, so a reentrant callback with the
        // same state is suppressed.
        lastPushedSignature = signature
        // Only the first five pushes are traced.
        val marked = pushMarks < 5
        if (marked) { pushMarks += 1; StartTrace.mark("iface_push_begin", "name=${name ?: "-"} index=$index") }
        // Without a usable name and index the core receives "" and -1, which the onLost path
        // (network null) produces.
        if (name != null && index >= 0) {
            listener.updateDefaultInterface(name, index, metered, false)
        } else {
            listener.updateDefaultInterface("", -1, false, false)
        }
        if (marked) StartTrace.mark("iface_push_end")
        // 通知外部默认网络已变化。
        onDefaultNetworkChanged()
    }

    /**
     * The listener is cleared only if it is the same instance, so closing a stale listener does
     * not detach a newer one. The callback is unregistered regardless. Resetting the signature
     * makes the next start push even an unchanged network.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        StartTrace.mark("iface_monitor_close")
        if (interfaceListener === listener) interfaceListener = null
        networkCallback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        networkCallback = null
        lastPushedSignature = null
    }

    /**
     * Returns an object built from two empty strings rather than null.
     */
    override fun readWIFIState(): WIFIState? {
        markOnce("pi_c_readWIFIState", "readWIFIState")
        return WIFIState("", "")
    }

    /**
     * Each of these hooks does nothing beyond a single trace line.
     */
    override fun clearDNSCache() { markOnce("pi_c_clearDNSCache", "clearDNSCache") }
    override fun registerMyInterface(name: String) { markOnce("pi_c_registerMyInterface", "registerMyInterface") }
    override fun startNeighborMonitor(listener: NeighborUpdateListener) { markOnce("pi_c_startNeighborMonitor", "startNeighborMonitor(noop)") }
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) { markOnce("pi_c_closeNeighborMonitor", "closeNeighborMonitor(noop)") }
    override fun localDNSTransport(): LocalDNSTransport? { markOnce("pi_q_localDNSTransport", "localDNSTransport=null"); return null }

    /**
     * Connection owner lookups always fail, so the core cannot attribute connections to apps
     * through this platform.
     */
    override fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner {
        StartTrace.mark("pi_unsupported", "findConnectionOwner")
        throw Exception("不支持连接归属查询")
    }

    /**
     * Both queries answer false, each traced once.
     */
    override fun underNetworkExtension(): Boolean { markOnce("pi_q_underNetworkExtension", "underNetworkExtension=false"); return false }
    override fun includeAllNetworks(): Boolean { markOnce("pi_q_includeAllNetworks", "includeAllNetworks=false"); return false }

    /**
     * A blank or missing title falls back to the localized app name. The id is
     * CORE_NOTIFICATION_BASE plus typeID, so typeID 3 becomes id 2003, and a later notification of
     * the same type replaces the earlier one.
     */
    override fun sendNotification(notification: Notification) {
        markOnce("pi_notify")
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pending = NotificationCompat.Builder(service, DianVpnService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(
                notification.title?.takeIf { it.isNotBlank() }
                    ?: AppLocale.wrap(service).getString(R.string.app_name),
            )
            .setContentText(notification.body ?: "")
            .setAutoCancel(true)
            .build()
        manager.notify(CORE_NOTIFICATION_BASE + notification.typeID, pending)
    }

    /**
     * Ignores identifier and cancels by type only, which matches the id that sendNotification
     * derived.
     */
    override fun cancelNotification(identifier: String, typeID: Int) {
        markOnce("pi_notify_cancel")
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(CORE_NOTIFICATION_BASE + typeID)
    }

    /**
     * Bridge and shell support are reported as absent, and the matching methods below record
     * "pi_unsupported" and throw.
     */
    override fun usePlatformBridge(): Boolean { markOnce("pi_q_usePlatformBridge", "usePlatformBridge=false"); return false }
    override fun createBridge(options: BridgeOptions): BridgeSession {
        StartTrace.mark("pi_unsupported", "createBridge")
        throw Exception("不支持平台桥接")
    }
    override fun usePlatformShell(): Boolean { markOnce("pi_q_usePlatformShell", "usePlatformShell=false"); return false }
    override fun checkPlatformShell() {
        StartTrace.mark("pi_unsupported", "checkPlatformShell")
        throw Exception("不支持平台 Shell")
    }
    override fun openShellSession(user: PlatformUser, command: String, environ: StringIterator, term: String, rows: Int, cols: Int): ShellSession {
        StartTrace.mark("pi_unsupported", "openShellSession")
        throw Exception("不支持平台 Shell")
    }
    /**
     * User, SFTP and SSH host key lookups always throw after recording the method name.
     */
    override fun lookupUser(username: String): PlatformUser {
        StartTrace.mark("pi_unsupported", "lookupUser")
        throw Exception("不支持用户查询")
    }
    override fun lookupSFTPServer(): String {
        StartTrace.mark("pi_unsupported", "lookupSFTPServer")
        throw Exception("不支持 SFTP")
    }
    override fun readSystemSSHHostKey(): String {
        StartTrace.mark("pi_unsupported", "readSystemSSHHostKey")
        throw Exception("不支持 SSH 主机密钥")
    }

    /**
     * Returns an empty hostname, traced once.
     */
    override fun tailscaleHostname(): String {
        markOnce("pi_q_tailscaleHostname", "tailscaleHostname=empty")
        return ""
    }

    /**
     * Numeric type codes written into each interface's type field, chosen by transport in
     * getInterfaces.
     */
    companion object {
        private const val TYPE_WIFI = 0
        private const val TYPE_CELLULAR = 1
        private const val TYPE_ETHERNET = 2
        private const val TYPE_OTHER = 3

        // 网卡 flag 常量（取值与 Linux IFF_* 一致）
        private const val IFF_LOOPBACK = 0x8
        /**
         * The flag values are combined with bitwise or, so each occupies a separate bit.
         */
        private const val IFF_POINTOPOINT = 0x10
        private const val IFF_MULTICAST = 0x1000
        private const val IFF_UP = 0x1
        /**
         * Offset added to the core's typeID to form Android notification ids for both posting and
         * cancelling.
         */
        private const val CORE_NOTIFICATION_BASE = 2000
    }
}
