// 替身：代替 sing-box 核心库（libbox）的 Tun 参数类型，并非 libbox 本身。
package io.nekohasekai.libbox

/** 一个 `address/prefix` 前缀。 */
class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

class RoutePrefixIterator(list: List<RoutePrefix>) {
    private val it = list.iterator()
    fun hasNext(): Boolean = it.hasNext()
    fun next(): RoutePrefix = it.next()
}

/** 核心交给 [PlatformInterface.openTun] 的 Tun 参数；每次读迭代器属性都从头开始。 */
class TunOptions(
    val mtu: Int,
    val autoRoute: Boolean,
    val strictRoute: Boolean,
    private val addresses4: List<RoutePrefix>,
    private val addresses6: List<RoutePrefix>,
    private val routes4: List<RoutePrefix>,
    private val routes6: List<RoutePrefix>,
    private val ranges4: List<RoutePrefix>,
    private val ranges6: List<RoutePrefix>,
    private val excludes4: List<RoutePrefix>,
    private val excludes6: List<RoutePrefix>,
    private val dnsServers: List<String>,
    private val includePackages: List<String>,
    private val excludePackages: List<String>,
    val isHTTPProxyEnabled: Boolean,
    val httpProxyServer: String,
    val httpProxyServerPort: Int,
) {
    val inet4Address get() = RoutePrefixIterator(addresses4)
    val inet6Address get() = RoutePrefixIterator(addresses6)
    /** 配置的 route_address。 */
    val inet4RouteAddress get() = RoutePrefixIterator(routes4)
    val inet6RouteAddress get() = RoutePrefixIterator(routes6)
    /** 没配 route_address 但有排除地址时：整个地址空间减去排除地址后的前缀，供不支持 excludeRoute 的系统使用。 */
    val inet4RouteRange get() = RoutePrefixIterator(ranges4)
    val inet6RouteRange get() = RoutePrefixIterator(ranges6)
    val inet4RouteExcludeAddress get() = RoutePrefixIterator(excludes4)
    val inet6RouteExcludeAddress get() = RoutePrefixIterator(excludes6)
    val dnsServerAddress: StringIterator get() = ListStringIterator(dnsServers)
    val includePackage: StringIterator get() = ListStringIterator(includePackages)
    /**
     * Unlike libbox's Tun options, no HTTP proxy bypass-domain or match-domain lists are offered
     * alongside the proxy server and port.
     */
    val excludePackage: StringIterator get() = ListStringIterator(excludePackages)
}

private class ListStringIterator(list: List<String>) : StringIterator {
    private val it = list.iterator()
    override fun hasNext(): Boolean = it.hasNext()
    override fun next(): String = it.next()
}
