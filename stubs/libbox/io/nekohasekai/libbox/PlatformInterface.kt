// 替身：代替 sing-box 核心库（libbox）的平台接口类型，并非 libbox 本身。
// 只含 DianPlatformInterface 与 DianVpnService 用到的类型和成员。
package io.nekohasekai.libbox

/** 核心向宿主平台要的能力：开 Tun、网卡信息、默认网卡监听、通知等。 */
interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun getInterfaces(): NetworkInterfaceIterator
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun readWIFIState(): WIFIState?
    fun clearDNSCache()
    fun registerMyInterface(name: String)
    fun startNeighborMonitor(listener: NeighborUpdateListener)
    fun closeNeighborMonitor(listener: NeighborUpdateListener)
    fun localDNSTransport(): LocalDNSTransport?
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun sendNotification(notification: Notification)
    fun cancelNotification(identifier: String, typeID: Int)
    fun usePlatformBridge(): Boolean
    fun createBridge(options: BridgeOptions): BridgeSession
    fun usePlatformShell(): Boolean
    fun checkPlatformShell()
    fun openShellSession(user: PlatformUser, command: String, environ: StringIterator, term: String, rows: Int, cols: Int): ShellSession
    fun lookupUser(username: String): PlatformUser
    fun lookupSFTPServer(): String
    fun readSystemSSHHostKey(): String
    fun tailscaleHostname(): String
}

/** 平台推送默认网卡变化。 */
interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

/** 平台报给核心的一块网卡。 */
class NetworkInterface {
    var name: String = ""
    var index: Int = 0
    var mtu: Int = 0
    var flags: Int = 0
    var type: Int = 0
    var metered: Boolean = false
    /** `host/prefix` 形式。 */
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
    var gateway: StringIterator? = null
}

class WIFIState(val ssid: String, val bssid: String)

/** 核心要平台显示的通知。 */
class Notification(val typeID: Int, val title: String?, val body: String?)

// 以下类型只出现在平台接口的签名里，本替身不用它们。
interface NeighborUpdateListener
/**
 * This is declared with no members here, while libbox's local DNS transport has lookup and
 * exchange methods the core calls to resolve through the platform.
 */
interface LocalDNSTransport
interface ConnectionOwner
interface BridgeOptions
interface BridgeSession
interface PlatformUser
interface ShellSession
