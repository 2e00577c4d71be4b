// 替身：代替 sing-box 核心库（libbox）的核心实例，并非 libbox 本身，也不转发任何流量。
// 它按给定配置做简单的真实工作：经平台接口开 Tun、起停默认网卡监听并读网卡列表，
// 以 TCP 连接探测每个 vless 节点的 server:server_port（不取 URL、不解析域名、不连配置以外的地址），
// 维护 selector / urltest 组的选中项，并让应用切换 selector 的选中项。
package io.nekohasekai.libbox

import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.IOException
import java.math.BigInteger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** 一个出站组的快照：选中项，以及测过的成员是否可达（没测过的成员不在表里）。 */
class OutboundGroup(val tag: String, val selected: String, val memberAlive: Map<String, Boolean>)

/**
 * 一个核心实例。[start] 失败时先关掉已打开的部分再抛出；[close] 之后不能再启动。
 */
class BoxService(private val configJson: String, private val platform: PlatformInterface) {

    private class Node(val tag: String, val address: InetAddress?, val port: Int)
    private class Prefix(val text: String, val address: InetAddress, val len: Int)
    private class Group(val members: List<String>, val isSelector: Boolean, var selected: String)

    private val lock = Any()
    private val nodes = LinkedHashMap<String, Node>()
    private val groups = LinkedHashMap<String, Group>()
    /** 节点 tag → 最近一次连接耗时（毫秒），[DEAD] 为连不上；没测过的不在表里。 */
    private val delays = HashMap<String, Int>()
    private var executor: ScheduledExecutorService? = null
    private var monitor: InterfaceUpdateListener? = null
    private var tunFd = -1
    private var startedAt = 0L
    private var started = false
    private var closed = false
    private var autoDetectInterface = false
    /** 默认网卡的地址；开了 auto_detect_interface 时探测连接从它发出。 */
    @Volatile
    private var defaultAddresses: List<InetAddress> = emptyList()

    fun start(): Unit = synchronized(lock) {
        check(!started && !closed) { "core already started or closed" }
        try {
            startInner()
        } catch (t: Throwable) {
            closeInner()
            throw t
        }
    }

    private fun startInner() {
        val root = JSONObject(configJson)
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
        val known = HashSet<String>()
        var interval = Long.MAX_VALUE
        for (i in 0 until outbounds.length()) {
            val o = outbounds.getJSONObject(i)
            val tag = o.optString("tag")
            known += tag
            when (val type = o.optString("type")) {
                "vless" -> {
                    val port = o.optInt("server_port")
                    require(port in 1..65535) { "invalid server_port of $tag" }
                    nodes[tag] = Node(tag, literalAddress(o.optString("server")), port)
                }
                "selector", "urltest" -> {
                    val members = stringList(o, "outbounds")
                    require(members.isNotEmpty()) { "outbound group $tag has no members" }
                    val default = o.optString("default").takeIf { it in members } ?: members[0]
                    groups[tag] = Group(members, type == "selector", default)
                    if (type == "urltest") o.optString("interval").takeIf { it.isNotBlank() }
                        ?.let { interval = minOf(interval, durationMs(it)) }
                }
            }
        }
        for (g in groups.values) for (m in g.members) require(m in known) { "outbound not found: $m" }
        autoDetectInterface = root.optJSONObject("route")?.optBoolean("auto_detect_interface") == true

        val listener = object : InterfaceUpdateListener {
            override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
                defaultAddresses = if (interfaceName.isEmpty()) emptyList() else addressesOf(interfaceName)
            }
        }
        monitor = listener
        platform.startDefaultInterfaceMonitor(listener)

        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "tun" }
        if (tun != null) tunFd = platform.openTun(tunOptions(tun))

        startedAt = SystemClock.elapsedRealtime()
        started = true
        val pool = Executors.newScheduledThreadPool(PROBE_THREADS) { r -> Thread(r, "box-probe").apply { isDaemon = true } }
        executor = pool
        // Every vless node is probed on one shared schedule: the shortest urltest interval, or 180
        // s if none is set. This happens even with no urltest group and for nodes in no group,
        // whereas in sing-box each urltest group tests only its own members on its own interval.
        val every = if (interval == Long.MAX_VALUE) DEFAULT_INTERVAL_MS else interval
        pool.scheduleWithFixedDelay({ probeAll() }, 0, every, TimeUnit.MILLISECONDS)
    }

    /** 网络变了：立刻重测所有节点。 */
    fun resetNetwork() = probeAll()

    fun groups(): List<OutboundGroup> = synchronized(lock) {
        groups.map { (tag, g) ->
            OutboundGroup(tag, g.selected, g.members.mapNotNull { m -> delayOf(m, 0)?.let { m to (it != DEAD) } }.toMap())
        }
    }

    /** 选中 selector [groupTag] 的成员 [outboundTag]；不是 selector 或不是其成员时返回 false。 */
    fun selectOutbound(groupTag: String, outboundTag: String): Boolean = synchronized(lock) {
        val g = groups[groupTag]?.takeIf { it.isSelector && outboundTag in it.members } ?: return false
        g.selected = outboundTag
        true
    }

    /** 启动成功后经过的毫秒数；未启动为 0。 */
    fun uptimeMs(): Long = synchronized(lock) { if (started) SystemClock.elapsedRealtime() - startedAt else 0L }

    fun close() = synchronized(lock) { closeInner() }

    private fun closeInner() {
        if (closed) return
        closed = true
        executor?.shutdownNow()
        monitor?.let { platform.closeDefaultInterfaceMonitor(it) }
        // 描述符由 openTun 交给核心；关闭失败（例如描述符已失效）不影响停止。
        if (tunFd >= 0) runCatching { ParcelFileDescriptor.adoptFd(tunFd).close() }
        tunFd = -1
    }

    private fun probeAll() {
        synchronized(lock) {
            val pool = executor
            if (!started || closed || pool == null) return
            for (n in nodes.values) pool.execute { probe(n) }
        }
    }

    private fun probe(node: Node) {
        // 服务器写的是域名时不解析，也就不测：该节点保持“未知”。
        val address = node.address ?: return
        val delay = try {
            Socket().use { s ->
                if (autoDetectInterface) {
                    defaultAddresses.firstOrNull { (it is Inet4Address) == (address is Inet4Address) }
                        ?.let { s.bind(InetSocketAddress(it, 0)) }
                }
                val t0 = System.nanoTime()
                s.connect(InetSocketAddress(address, node.port), PROBE_TIMEOUT_MS)
                ((System.nanoTime() - t0) / 1_000_000).toInt()
            }
        } catch (_: IOException) {
            DEAD
        }
        synchronized(lock) {
            if (closed) return
            delays[node.tag] = delay
            reselect()
        }
    }

    /** 每个 urltest 组选最快的可达成员；全都不通或都没测过时保持原选中项。 */
    private fun reselect() {
        // The strictly lowest delay wins, with no tolerance, so any faster member takes over.
        // sing-box's urltest keeps its current pick unless another member beats it by the
        // tolerance, 50 ms by default.
        for (g in groups.values) {
            if (g.isSelector) continue
            g.members.mapNotNull { m -> delayOf(m, 0)?.takeIf { it != DEAD }?.let { m to it } }
                .minByOrNull { it.second }
                ?.let { g.selected = it.first }
        }
    }

    /** 节点取自己的测量值，组取它当前选中项的值；没测过为 null。 */
    private fun delayOf(tag: String, depth: Int): Int? {
        delays[tag]?.let { return it }
        val g = groups[tag] ?: return null
        return if (depth < MAX_GROUP_DEPTH) delayOf(g.selected, depth + 1) else null
    }

    private fun addressesOf(interfaceName: String): List<InetAddress> {
        val list = platform.getInterfaces()
        while (list.hasNext()) {
            val iface = list.next()
            if (iface.name != interfaceName) continue
            val out = mutableListOf<InetAddress>()
            val addresses = iface.addresses ?: return out
            while (addresses.hasNext()) {
                literalAddress(addresses.next().substringBefore('/'))
                    ?.takeIf { !it.isLinkLocalAddress }
                    ?.let { out += it }
            }
            return out
        }
        return emptyList()
    }

    private fun tunOptions(tun: JSONObject): TunOptions {
        val (a4, a6) = stringList(tun, "address").map(::parsePrefix).partition { it.address is Inet4Address }
        val routes = stringList(tun, "route_address").map(::parsePrefix)
        val excludes = stringList(tun, "route_exclude_address").map(::parsePrefix)
        val (r4, r6) = routes.partition { it.address is Inet4Address }
        val (e4, e6) = excludes.partition { it.address is Inet4Address }
        // 只有排除地址时，把整个地址空间减去它们，给没有 excludeRoute 的系统用。
        val useRanges = routes.isEmpty() && excludes.isNotEmpty()
        // Tun 网段里本机地址的下一个地址作 DNS：查询进了 Tun，再由路由规则接管。
        val dns = (a4.firstOrNull() ?: a6.firstOrNull())?.address?.let {
            toAddress(BigInteger(1, it.address) + BigInteger.ONE, it.address.size).hostAddress
        }
        val proxy = tun.optJSONObject("platform")?.optJSONObject("http_proxy")
        return TunOptions(
            mtu = tun.optInt("mtu", DEFAULT_MTU),
            autoRoute = tun.optBoolean("auto_route"),
            strictRoute = tun.optBoolean("strict_route"),
            addresses4 = a4.map(::routePrefix),
            addresses6 = a6.map(::routePrefix),
            routes4 = r4.map(::routePrefix),
            routes6 = r6.map(::routePrefix),
            ranges4 = if (useRanges) remainder(e4, 4) else emptyList(),
            ranges6 = if (useRanges) remainder(e6, 16) else emptyList(),
            excludes4 = e4.map(::routePrefix),
            excludes6 = e6.map(::routePrefix),
            dnsServers = listOfNotNull(dns),
            includePackages = stringList(tun, "include_package"),
            excludePackages = stringList(tun, "exclude_package"),
            isHTTPProxyEnabled = proxy?.optBoolean("enabled") == true,
            httpProxyServer = proxy?.optString("server").orEmpty(),
            httpProxyServerPort = proxy?.optInt("server_port") ?: 0,
        )
    }

    private fun routePrefix(p: Prefix) = RoutePrefix(p.text, p.len)

    /** [size] 字节宽的整个地址空间减去 [excludes] 后剩下的前缀。 */
    private fun remainder(excludes: List<Prefix>, size: Int): List<RoutePrefix> {
        val bits = size * 8
        var ranges = listOf(BigInteger.ZERO to 0)
        for (e in excludes) {
            val ex = BigInteger(1, e.address.address).shiftRight(bits - e.len)
            ranges = ranges.flatMap { cut(it, ex, e.len, bits) }
        }
        return ranges.map { (base, len) -> RoutePrefix(toAddress(base, size).hostAddress ?: "", len) }
    }

    /** 从前缀 [range] 里去掉前 [exLen] 位为 [ex] 的地址，返回剩下的前缀。 */
    private fun cut(range: Pair<BigInteger, Int>, ex: BigInteger, exLen: Int, bits: Int): List<Pair<BigInteger, Int>> {
        val (base, len) = range
        val common = minOf(len, exLen)
        if (base.shiftRight(bits - common) != ex.shiftRight(exLen - common)) return listOf(range)
        if (len >= exLen) return emptyList()
        val half = BigInteger.ONE.shiftLeft(bits - len - 1)
        return cut(base to len + 1, ex, exLen, bits) + cut(base.or(half) to len + 1, ex, exLen, bits)
    }

    companion object {
        private const val DEAD = -1
        private const val PROBE_TIMEOUT_MS = 3_000
        private const val PROBE_THREADS = 4
        private const val DEFAULT_INTERVAL_MS = 180_000L
        private const val DEFAULT_MTU = 9000
        private const val MAX_GROUP_DEPTH = 8

        private fun stringList(o: JSONObject, key: String): List<String> = when (val v = o.opt(key)) {
            is JSONArray -> (0 until v.length()).map { v.getString(it) }
            is String -> listOf(v)
            else -> emptyList()
        }

        /** `20s`、`1m30s`、`500ms` 这类时长转毫秒。 */
        private fun durationMs(s: String): Long {
            // Only ms, s, m and h units without a sign are accepted. sing-box also takes ns, us
            // and µs and a leading sign, so such intervals make start fail here.
            val parts = Regex("(\\d+(?:\\.\\d+)?)(ms|s|m|h)").findAll(s).toList()
            require(parts.isNotEmpty() && parts.joinToString("") { it.value } == s) { "invalid duration: $s" }
            return parts.sumOf { p ->
                val unit = when (p.groupValues[2]) { "ms" -> 1L; "s" -> 1_000L; "m" -> 60_000L; else -> 3_600_000L }
                (p.groupValues[1].toDouble() * unit).toLong()
            }
        }

        /** IP 字面量转地址，不做域名解析；不是字面量时为 null。 */
        private fun literalAddress(host: String): InetAddress? {
            val parts = host.split('.')
            if (parts.size == 4 && parts.all { p -> p.length in 1..3 && p.all(Char::isDigit) && p.toInt() <= 255 }) {
                return InetAddress.getByAddress(ByteArray(4) { parts[it].toInt().toByte() })
            }
            if (':' !in host) return null
            // 带方括号时 JDK 只按 IPv6 字面量解析，不会去查域名。
            return runCatching { InetAddress.getByName("[" + host.trim('[', ']') + "]") }.getOrNull()
        }

        private fun parsePrefix(s: String): Prefix {
            val host = s.substringBefore('/')
            val address = literalAddress(host) ?: throw IllegalArgumentException("invalid prefix: $s")
            val bits = address.address.size * 8
            val len = if ('/' in s) s.substringAfter('/').toIntOrNull() else bits
            require(len != null && len in 0..bits) { "invalid prefix: $s" }
            return Prefix(host, address, len)
        }

        /** 数值的低 [size] 字节作地址。 */
        private fun toAddress(value: BigInteger, size: Int): InetAddress {
            val raw = value.toByteArray()
            return InetAddress.getByAddress(ByteArray(size) { i -> raw.getOrElse(raw.size - size + i) { 0 } })
        }
    }
}
