package com.belnetix.app.data

/**
 * 把 (主机串, prefix 长度) 清洗为 `host/prefix`。
 *
 * IPv6 链路本地地址可能形如 `fe80::xxx%wlan0`，带 `%zone` 后缀，这里把后缀剥掉。
 *
 * 处理规则：
 *  - 主机串去空白 + 切掉 `%zone` 后缀；剥离后为空即丢弃
 *  - IPv4/IPv6 字面量都通过 [isIpv4Literal] / [isIpv6Literal] 严格校验，过滤垃圾字符串
 *  - prefix 不合理（v4 不在 [0,32]，v6 不在 [0,128]）直接丢
 *
 * 任一步骤非法即丢弃，不阻断其它地址。结果中带有「被剥 zone 的数量」和「被丢弃的数量」。
 */
fun sanitizeInterfaceAddresses(raw: List<Pair<String?, Int>>): IfaceAddrSanitizeResult {
    val out = ArrayList<String>(raw.size)
    var zoneStripped = 0
    var dropped = 0
    for ((rawHost, prefixRaw) in raw) {
        val host = rawHost?.trim() ?: ""
        if (host.isEmpty()) {
            dropped++
            continue
        }
        // 切 zone（IPv6 `fe80::xxx%wlan0` / `fe80::xxx%2`）。
        val zoneAt = host.indexOf('%')
        val cleaned =
            if (zoneAt >= 0) {
                // This counts before validation, so one entry can add to both zoneStripped and
                // dropped.
                zoneStripped++
                host.substring(0, zoneAt)
            } else {
                host
            }
        if (cleaned.isEmpty()) {
            dropped++
            continue
        }
        // 区分 IPv4 / IPv6 字面量并校验
        val isV6 = ':' in cleaned
        val isV4 = !isV6 && isIpv4Literal(cleaned)
        if (!isV6 && !isV4) {
            dropped++
            continue
        }
        if (isV6 && !isIpv6Literal(cleaned)) {
            dropped++
            continue
        }
        val maxPrefix = if (isV6) 128 else 32
        if (prefixRaw < 0 || prefixRaw > maxPrefix) {
            dropped++
            continue
        }
        // For example, ("fe80::1%wlan0", 64) becomes "fe80::1/64". Output keeps input order.
        out.add("$cleaned/$prefixRaw")
    }
    return IfaceAddrSanitizeResult(out, zoneStripped, dropped)
}

/** 仅允许点分四段、每段 1~3 位数字且在 0..255 内的 IPv4。 */
private fun isIpv4Literal(host: String): Boolean {
    val parts = host.split('.')
    if (parts.size != 4) return false
    return parts.all { p ->
        p.isNotEmpty() && p.length <= 3 && p.all { c -> c.isDigit() } &&
            (p.toIntOrNull() ?: -1) in 0..255
    }
}

/** 宽泛的 IPv6 字面量校验（不做严格 RFC 校验，但排除空串、纯垃圾、带 zone 后缀的形式）。 */
private fun isIpv6Literal(host: String): Boolean {
    if (':' !in host) return false
    // 禁前导单冒号；允许 "::xxx"
    if (host.startsWith(":") && !host.startsWith("::")) return false
    if (host.endsWith(":") && !host.endsWith("::")) return false
    if (host.contains(":::")) return false
    // 只允许数字、hex 字母、':'、'.'（IPv4 嵌入）。空格 / `%` / 其它字母一律拒。
    for (c in host) {
        val ok = c.isDigit() ||
            c in 'a'..'f' ||
            c in 'A'..'F' ||
            c == ':' ||
            c == '.'
        if (!ok) return false
    }
    // 尾段若是 IPv4 嵌入，须再过一遍 v4 校验
    val lastColon = host.lastIndexOf(':')
    val tail = host.substring(lastColon + 1)
    if ('.' in tail && !isIpv4Literal(tail)) return false
    return true
}
