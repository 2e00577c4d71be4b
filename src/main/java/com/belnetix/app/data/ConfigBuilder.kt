/*
 * Rewrites a downloaded subscription config (sing-box style JSON with outbounds, dns, inbounds and
 * route) into the app's run config, or into a stripped single-node config. prepare groups VLESS
 * nodes by the text before "·" in their tag, builds a global urltest group and one urltest group
 * per country, and reorders the selector around them. It then migrates legacy DNS server entries,
 * keeps a single tun inbound and optionally locks routing to the selector. The DNS migration
 * helpers read the outbounds to find empty direct outbounds, so DNS detours that point at them are
 * dropped.
 */
package com.belnetix.app.data

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ConfigBuilder {
    const val URLTEST_TAG = "自动选择"
    const val SELECTOR_TAG = "节点选择"
    const val URLTEST_INTERVAL = "20s"
    const val COUNTRY_GROUP_PREFIX = "自动·"

    /**
     * Takes the text before the first "·", trimmed, so "HK · 01" gives "HK"; a tag with no "·" is
     * its own country.
     */
    fun countryOf(nodeTag: String): String = nodeTag.substringBefore("·").trim()

    fun countryGroupTag(country: String) = COUNTRY_GROUP_PREFIX + country

    /**
     * Returns null for tags without COUNTRY_GROUP_PREFIX, so COUNTRY_GROUP_PREFIX + "HK" gives
     * "HK" but a plain node tag gives null.
     */
    fun countryOfGroupTag(tag: String): String? =
        tag.removePrefix(COUNTRY_GROUP_PREFIX).takeIf { tag.startsWith(COUNTRY_GROUP_PREFIX) }

    /** 给地区分组用：VLESS 节点 tag → 地区，以及地区的出现顺序。 */
    fun nodeCountriesOf(configJson: String): Pair<Map<String, String>, List<String>> {
        // Unparseable JSON or a missing outbounds array yields an empty map and list rather than
        // an exception.
        val outbounds = runCatching { JSONObject(configJson) }.getOrNull()
            ?.optJSONArray("outbounds") ?: return emptyMap<String, String>() to emptyList()
        val map = LinkedHashMap<String, String>()
        val order = mutableListOf<String>()
        for (i in 0 until outbounds.length()) {
            val o = outbounds.optJSONObject(i) ?: continue
            if (o.optString("type") != "vless") continue
            val country = countryOf(o.optString("tag"))
            map[o.optString("tag")] = country
            // Countries are listed in order of first appearance, which later decides the order of
            // the country groups.
            if (country !in order) order += country
        }
        return map to order
    }

    /**
     * 把拉下来的原始订阅配置改写成我们自己的运行配置。
     * 节点出站对象原样保留，但启用了 reality 的节点 uTLS 一律设为 chrome。
     */
    fun prepare(
        rawConfigJson: String,
        mode: String,
        selectedNodeTag: String?,
        ruleSetDir: String? = null,
    ): String {
        val root = JSONObject(rawConfigJson)
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray()

        var selector: JSONObject? = null
        var globalTest: JSONObject? = null
        val nodeTags = mutableListOf<String>()
        val nodeCountry = mutableMapOf<String, String>()
        val countryOrder = mutableListOf<String>()
        for (i in 0 until outbounds.length()) {
            val o = outbounds.optJSONObject(i) ?: continue
            // Only the last "selector" outbound is kept, and only a urltest whose tag is
            // URLTEST_TAG counts as the global group; other urltest groups are left untouched.
            when (o.optString("type")) {
                "vless" -> {
                    val tag = o.optString("tag")
                    nodeTags += tag
                    val country = countryOf(tag)
                    nodeCountry[tag] = country
                    if (country !in countryOrder) countryOrder += country
                    // When reality is enabled, any existing utls object is replaced outright with
                    // one fixed to the chrome fingerprint.
                    o.optJSONObject("tls")
                        ?.optJSONObject("reality")
                        ?.takeIf { it.optBoolean("enabled") }
                        ?.let {
                            o.optJSONObject("tls")?.put(
                                "utls",
                                JSONObject().put("enabled", true).put("fingerprint", "chrome"),
                            )
                        }
                }
                "urltest" -> if (o.optString("tag") == URLTEST_TAG) globalTest = o
                "selector" -> selector = o
            }
        }
        // Without a selector there is nowhere to put the groups, so the whole prepare call fails
        // here.
        val sel = selector
            ?: throw IllegalStateException("配置缺少节点选择器")

        // 全局自动选择（兜底，始终指向全部节点）
        normalizeUrltest(globalTest ?: JSONObject()
            .put("type", "urltest")
            .put("tag", URLTEST_TAG)
            .also { outbounds.put(it) }, nodeTags)

        // 每个地区一个自动选择组
        val existingByTag = HashMap<String, JSONObject>()
        // Built after the global group is appended; with duplicate tags the later outbound wins.
        for (i in 0 until outbounds.length()) {
            val o = outbounds.optJSONObject(i) ?: continue
            existingByTag[o.optString("tag")] = o
        }
        for (country in countryOrder) {
            val groupTag = countryGroupTag(country)
            // Members keep the order of nodeTags, so each country group lists its nodes as they
            // appear in the subscription.
            val members = nodeTags.filter { nodeCountry[it] == country }
            val existing = existingByTag[groupTag]
            when {
                existing == null -> outbounds.put(
                    normalizeUrltest(
                        JSONObject().put("type", "urltest").put("tag", groupTag),
                        members,
                    ),
                )
                // An existing urltest with the group's tag is reused, with its members and timing
                // overwritten.
                existing.optString("type") == "urltest" -> normalizeUrltest(existing, members)
                else -> Unit // 这个名字已被其他出站占用，不动它
            }
        }

        // selector 列表：自动选择组在最前，后面是地区组，再是单个节点
        val members = buildList {
            // Resulting order: global group, country groups, nodes already in the selector in
            // their old order, the selector's remaining entries, then nodes it lacked; addMember
            // drops blanks and duplicates.
            addMember(URLTEST_TAG)
            countryOrder.forEach { addMember(countryGroupTag(it)) }
            sel.optJSONArray("outbounds")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val t = arr.optString(i)
                    if (t in nodeTags) addMember(t)
                }
                for (i in 0 until arr.length()) addMember(arr.optString(i))
            }
            nodeTags.forEach { addMember(it) }
        }
        sel.put("outbounds", JSONArray(members))
        sel.put(
            "default",
            when {
                // A selection that no longer names a VLESS node falls back to the global group.
                selectedNodeTag != null && selectedNodeTag in nodeTags -> selectedNodeTag
                else -> URLTEST_TAG
            },
        )

        // ── 迁移旧版 DNS 服务器地址格式 ──
        migrateLegacyDns(root, emptyDirectOutboundTags(root))

        // ── 只保留一个 tun 入站 ──
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        var tun: JSONObject? = null
        for (i in 0 until inbounds.length()) {
            val ib = inbounds.optJSONObject(i) ?: continue
            if (ib.optString("type") == "tun") { tun = ib; break }
        }
        // With no tun in the subscription, Subscription.tunInbound supplies one and gets the same
        // cleanup.
        val tunObj = tun ?: Subscription.tunInbound()
        tunObj.remove("sniff")
        tunObj.remove("sniff_override_destination")
        tunObj.remove("domain_strategy")
        tunObj.put("stack", "mixed")
        if (!tunObj.has("tag")) tunObj.put("tag", "tun-in")
        root.put("inbounds", JSONArray().put(tunObj))

        // An existing log block is left as it is; only a missing one gets level warn with
        // timestamps.
        if (!root.has("log")) {
            root.put("log", JSONObject().put("level", "warn").put("timestamp", true))
        }

        // In this mode all route rules and rule sets are replaced, so everything except DNS
        // hijacking ends at the selector.
        if (mode == SecureStore.MODE_SAFE) {
            // 安全模式：不分流，全部走节点选择器
            val route = root.optJSONObject("route") ?: JSONObject().also { root.put("route", it) }
            route.put(
                "rules",
                JSONArray().put(JSONObject().put("protocol", "dns").put("action", "hijack-dns")),
            )
            route.remove("rule_set")
            route.put("final", sel.optString("tag"))
            // DNS rules are cleared and final is set to the "remote" server tag.
            root.optJSONObject("dns")?.let {
                it.put("rules", JSONArray())
                it.put("final", "remote")
            }
        }

        if (ruleSetDir != null) {
            val rsets = root.optJSONObject("route")?.optJSONArray("rule_set")
            if (rsets != null) {
                // Example: ruleSetDir "/data/rs" and tag "geoip" give initial_path
                // "/data/rs/geoip.srs"; entries that are not remote or have a blank tag are
                // skipped.
                for (i in 0 until rsets.length()) {
                    val rs = rsets.optJSONObject(i) ?: continue
                    if (rs.optString("type") == "remote") {
                        val tag = rs.optString("tag")
                        if (tag.isNotBlank()) rs.put("initial_path", "$ruleSetDir/$tag.srs")
                    }
                }
            }
        }
        return root.toString()
    }

    /**
     * Members, interval, tolerance and interrupt_exist_connections are always overwritten; url is
     * set only when blank. The same object is returned so callers can append it.
     */
    private fun normalizeUrltest(group: JSONObject, members: List<String>): JSONObject {
        group.put("outbounds", JSONArray(members))
        if (group.optString("url").isBlank()) {
            group.put("url", "https://www.gstatic.com/generate_204")
        }
        group.put("interval", URLTEST_INTERVAL)
        group.put("tolerance", 50)
        group.put("interrupt_exist_connections", true)
        return group
    }

    private fun MutableList<String>.addMember(tag: String) {
        if (tag.isNotBlank() && tag !in this) add(tag)
    }

    /* ─────────────────────── 极简配置 ─────────────────────── */

    /**
     * 极简模式：只保留 log + dns + tun + 一个节点出站。
     * 没有 selector/urltest、不配路由规则集，DNS 写死到节点上免解析；启用 reality 的节点设 chrome uTLS。
     * 优先用选中的节点，否则用第一个 VLESS 节点。返回 (最小配置JSON, 节点tag)。
     */
    fun prepareMinimal(rawConfigJson: String, selectedNodeTag: String?): Pair<String, String> {
        val outbounds = JSONObject(rawConfigJson).optJSONArray("outbounds") ?: JSONArray()
        val nodes = buildList {
            for (i in 0 until outbounds.length()) {
                val o = outbounds.optJSONObject(i) ?: continue
                if (o.optString("type") == "vless") add(o)
            }
        }
        // Throws when the subscription has no VLESS outbound.
        if (nodes.isEmpty()) throw IllegalStateException("配置缺少节点选择器")

        // 优先用用户选的节点，找不到就用订阅里的第一个
        val chosen = nodes.firstOrNull { it.optString("tag") == selectedNodeTag } ?: nodes[0]
        // Round-tripping through a string gives a copy, so the utls change below leaves the parsed
        // subscription untouched.
        val node = JSONObject(chosen.toString())   // 深拷贝，不改原配置
        val nodeTag = node.optString("tag")
        node.optJSONObject("tls")
            ?.optJSONObject("reality")
            ?.takeIf { it.optBoolean("enabled") }
            ?.let {
                node.optJSONObject("tls")?.put(
                    "utls",
                    JSONObject().put("enabled", true).put("fingerprint", "chrome"),
                )
            }

        // Always starts from Subscription.tunInbound, ignoring any tun in the subscription.
        val tunObj = Subscription.tunInbound()
        tunObj.remove("sniff")
        tunObj.remove("sniff_override_destination")
        tunObj.remove("domain_strategy")
        tunObj.put("stack", "mixed")
        if (!tunObj.has("tag")) tunObj.put("tag", "tun-in")

        // DNS：用裸 IP 的 UDP 走节点，启动时不需要先解析域名
        val dnsServer = JSONObject()
            .put("type", "udp")
            .put("tag", "remote")
            .put("server", "223.5.5.5")
            .put("server_port", 53)
            .put("detour", nodeTag)

        // The single DNS server uses the node as its detour, and route final is the node tag, so
        // all traffic except hijacked DNS goes through that node.
        val out = JSONObject()
            .put("log", JSONObject().put("level", "warn").put("timestamp", true))
            .put("dns", JSONObject()
                .put("servers", JSONArray().put(dnsServer))
                .put("final", "remote"))
            .put("inbounds", JSONArray().put(tunObj))
            .put("outbounds", JSONArray()
                .put(node)
                .put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject()
                .put("auto_detect_interface", true)
                .put("rules", JSONArray().put(
                    JSONObject().put("protocol", "dns").put("action", "hijack-dns")))
                .put("final", nodeTag))

        return out.toString() to nodeTag
    }

    // ── DNS 旧地址格式迁移 ──
    // 旧格式的 dns.servers[] 用 address 字符串（"udp://"、"tls://"、"local"、"rcode://refused"），
    // 新格式拆成 type + 独立字段，需要逐条改写。
    // 只处理旧格式（没有 type、有 address）的条目；已是新格式（有 type）的一律透传，不动。
    private fun migrateLegacyDns(root: JSONObject, emptyDirectTags: Set<String>) {
        // Returns without changes when there is no dns object or no servers array.
        val dns = root.optJSONObject("dns") ?: return
        val servers = dns.optJSONArray("servers") ?: return
        val newServers = JSONArray()
        // rcode 旧格式（rcode://refused）没有对应的 dns server，需要改写成 predefined 的 rcode 字段。
        // 记录 tag→rcode，后续重写 dns.rules 与 dns.final 中指向它们的操作。
        val rcodeServers = mutableMapOf<String, String>()  // tag → rcode 字符串
        for (i in 0 until servers.length()) {
            val s = servers.optJSONObject(i) ?: continue
            // New-format entries, and any without address, are passed through; only a detour
            // naming an empty direct outbound is removed.
            if (s.has("type") || !s.has("address")) {
                newServers.put(withoutDeadDetour(s, emptyDirectTags))
                continue
            }
            val tag = s.optString("tag")
            val addr = s.optString("address")
            when {
                addr == "local" -> newServers.put(
                    baseServerFields(s, emptyDirectTags).put("type", "local")
                )
                addr.startsWith("rcode://") -> {
                    val name = addr.removePrefix("rcode://")
                    if (tag.isNotBlank()) rcodeServers[tag] = name
                    // 本条不再作为 dns server 保留
                }
                else -> {
                    // A bare address such as "1.1.1.1:5353" is read as udp so its port is kept.
                    val u = runCatching { URI(if ("://" in addr) addr else "udp://$addr") }.getOrNull()
                    // If the URI cannot be parsed, u is null, the type falls back to udp and the
                    // host comes from bareHostOf.
                    val scheme = u?.scheme?.lowercase(Locale.ROOT)
                    val type = when (scheme) {
                        "https3", "h3" -> "h3"
                        "tls" -> "tls"
                        "quic" -> "quic"
                        "https" -> "https"
                        "tcp" -> "tcp"
                        "dhcp" -> "dhcp"
                        else -> "udp"   // udp:// 以及无协议的裸地址
                    }
                    val ns = baseServerFields(s, emptyDirectTags).put("type", type)
                    if (type != "dhcp") ns.put("server", u?.host?.removeSurrounding("[", "]") ?: bareHostOf(addr))
                    (u?.port ?: -1).takeIf { it > 0 }?.let { ns.put("server_port", it) }
                    if (type == "https") {
                        u?.rawPath?.takeIf { it.isNotBlank() && it != "/dns-query" }
                            ?.let { ns.put("path", it) }
                    }
                    newServers.put(ns)
                }
            }
        }
        dns.put("servers", newServers)
        // Rules and final need rewriting only when some rcode server was removed.
        if (rcodeServers.isEmpty()) return

        // 把指向 rcode 服务器的 dns.rules 改写成 predefined 动作，用 rcode 字段
        dns.optJSONArray("rules")?.let { rules ->
            for (i in 0 until rules.length()) {
                val r = rules.optJSONObject(i) ?: continue
                val tag = r.optString("server")
                // A rule whose server names a removed rcode tag loses server and answers with the
                // recorded rcode instead.
                rcodeServers[tag]?.let { rcode ->
                    r.remove("server")
                    r.put("action", "predefined")
                    r.put("rcode", rcode)
                }
            }
        }
        // dns.final 若指向 rcode tag，把 final 删掉，并追加一条无 match 条件的 predefined 规则兜底
        val finalTag = dns.optString("final")
        // The fallback rule is appended last, so it applies only after every other DNS rule fails
        // to match.
        if (finalTag in rcodeServers) {
            dns.remove("final")
            val rules = dns.optJSONArray("rules") ?: JSONArray().also { dns.put("rules", it) }
            rules.put(JSONObject().put("action", "predefined").put("rcode", rcodeServers[finalTag]))
        }
    }

    // 旧 server 对象里非协议字段搬到新结构：tag/detour/域名解析器/ECS 字段
    private fun baseServerFields(s: JSONObject, emptyDirectTags: Set<String>): JSONObject {
        // Only tag, client_subnet, detour and address_resolver (renamed to domain_resolver)
        // survive; other legacy fields are dropped.
        val ns = JSONObject()
        for (k in listOf("tag", "client_subnet")) if (s.has(k)) ns.put(k, s.get(k))
        // A detour to an empty direct outbound is omitted.
        if (s.has("detour") && s.optString("detour") !in emptyDirectTags) {
            ns.put("detour", s.get("detour"))
        }
        if (s.has("address_resolver")) ns.put("domain_resolver", s.get("address_resolver"))
        return ns
    }

    private fun withoutDeadDetour(s: JSONObject, emptyDirectTags: Set<String>): JSONObject {
        // Without empty direct outbounds or a matching detour the same object is returned;
        // otherwise a copy is changed.
        if (emptyDirectTags.isEmpty()) return s
        if (s.optString("detour") !in emptyDirectTags) return s
        // 这个 DNS 保留，但不要再绑到空的 direct 出站。
        return JSONObject(s.toString()).apply { remove("detour") }
    }

    private fun emptyDirectOutboundTags(root: JSONObject): Set<String> {
        val outbounds = root.optJSONArray("outbounds") ?: return emptySet()
        val tags = mutableSetOf<String>()
        for (i in 0 until outbounds.length()) {
            val o = outbounds.optJSONObject(i) ?: continue
            if (o.optString("type") == "direct" && isEmptyDirectOutbound(o)) {
                // Direct outbounds with a blank tag are never collected.
                o.optString("tag").takeIf { it.isNotBlank() }?.let(tags::add)
            }
        }
        return tags
    }

    private fun isEmptyDirectOutbound(o: JSONObject): Boolean {
        // 只要出现这些字段，就不算空出站
        val pointerKeys = setOf(
            "inet4_bind_address",
            "inet6_bind_address",
            "udp_fragment",
            "domain_resolver",
            "network_strategy",
        )
        // 这些字段只有取零值时才不影响判空
        val nonZeroIsMeaningfulKeys = setOf(
            "detour",
            "bind_interface",
            "bind_address_no_port",
            "protect_path",
            "routing_mark",
            "reuse_addr",
            "netns",
            "connect_timeout",
            "tcp_fast_open",
            "tcp_multi_path",
            "disable_tcp_keep_alive",
            "tcp_keep_alive",
            "tcp_keep_alive_interval",
            "network_type",
            "fallback_network_type",
            "fallback_delay",
            "domain_strategy",
        )
        // Keys in neither set, such as type and tag, do not affect the result. Example:
        // {"type":"direct","tag":"d","tcp_fast_open":false} counts as empty.
        val it = o.keys()
        while (it.hasNext()) {
            val key = it.next()
            // These keys make the outbound non-empty whatever their value, even null or false.
            if (key in pointerKeys) return false
            if (key in nonZeroIsMeaningfulKeys && !isZeroJsonValue(o.get(key))) return false
        }
        return true
    }

    /**
     * Numbers compare as doubles, so 0 and 0.0 both count as zero; values of other types count as
     * non-zero.
     */
    private fun isZeroJsonValue(v: Any?): Boolean = when (v) {
        null, JSONObject.NULL -> true
        is Boolean -> !v
        is Number -> v.toDouble() == 0.0
        is String -> v.isEmpty()
        is JSONArray -> v.length() == 0
        is JSONObject -> v.length() == 0
        else -> false
    }

    // 从可能带路径的旧地址里抠出纯主机名（用于 server 字段）；裸 IPv6 有多个冒号，整段保留
    private fun bareHostOf(addr: String): String =
        addr.substringBefore("/").let { if (it.count { c -> c == ':' } > 1) it else it.substringBefore(":") }.trim('[', ']')
}
