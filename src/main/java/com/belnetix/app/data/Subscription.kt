package com.belnetix.app.data

import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * 分享链接通道：解析订阅里的 `vless://` 链接，并据此生成 [ConfigBuilder.prepare] 可接受的 sing-box 配置。
 */
object Subscription {

    /**
     * 订阅原文 → 节点列表。原文可以是逐行的分享链接，也可以整体 base64（标准或 URL 安全，padding 可省）。
     * 不是完整 vless 链接的行跳过。
     */
    fun parseShareLinks(text: String): List<LinkNode> {
        val body = if (text.contains("://")) text else decodeBase64(text) ?: text
        return body.lines().mapNotNull { parseVless(it.trim()) }
    }

    private fun decodeBase64(text: String): String? = runCatching {
        val s = text.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/').trimEnd('=')
        String(Base64.getDecoder().decode(s + "=".repeat((4 - s.length % 4) % 4)), Charsets.UTF_8)
    }.getOrNull()

    /** `vless://uuid@server:port?flow=&pbk=&sid=&sni=&fp=#name` */
    private fun parseVless(line: String): LinkNode? {
        if (!line.startsWith("vless://", ignoreCase = true)) return null
        val rest = line.substring("vless://".length)
        val main = rest.substringBefore('#')
        val authority = main.substringBefore('?').trimEnd('/')
        if ('@' !in authority) return null
        val uuid = authority.substringBefore('@').takeIf { it.isNotBlank() } ?: return null
        val hostPort = authority.substringAfter('@')
        val server = if (hostPort.startsWith("[")) hostPort.substringAfter('[').substringBefore(']')
            else hostPort.substringBeforeLast(':', "")
        val port = hostPort.substringAfterLast(':', "").toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        if (server.isBlank()) return null
        val query = main.substringAfter('?', "").split('&')
            .filter { '=' in it }
            .associate { it.substringBefore('=') to decode(it.substringAfter('=')) }
        fun param(key: String) = query[key]?.takeIf { it.isNotBlank() }
        val name = decode(rest.substringAfter('#', "")).trim().ifBlank { "$server:$port" }
        return LinkNode(name, uuid, server, port, param("flow"), param("pbk"), param("sid"), param("sni"), param("fp"))
    }

    private fun decode(s: String): String = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    /** 节点列表 → sing-box 配置：每节点一个 vless 出站，一个 [ConfigBuilder.SELECTOR_TAG] 选择器，一个 direct。 */
    fun configFromLinks(nodes: List<LinkNode>): String {
        val outbounds = JSONArray()
        for (n in nodes) {
            val tls = JSONObject().put("enabled", true).put("server_name", n.serverName ?: n.server)
            n.fingerprint?.let { tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", it)) }
            n.publicKey?.let {
                tls.put("reality", JSONObject().put("enabled", true).put("public_key", it).put("short_id", n.shortId ?: ""))
            }
            val o = JSONObject()
                .put("type", "vless")
                .put("tag", n.name)
                .put("server", n.server)
                .put("server_port", n.port)
                .put("uuid", n.uuid)
                .put("tls", tls)
            n.flow?.let { o.put("flow", it) }
            outbounds.put(o)
        }
        outbounds.put(
            JSONObject().put("type", "selector").put("tag", ConfigBuilder.SELECTOR_TAG)
                .put("outbounds", JSONArray(nodes.map { it.name })),
        )
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        return JSONObject()
            .put("dns", JSONObject()
                .put("servers", JSONArray().put(
                    JSONObject().put("type", "udp").put("tag", "remote").put("server", "223.5.5.5")
                        .put("detour", ConfigBuilder.SELECTOR_TAG),
                ))
                .put("final", "remote"))
            .put("inbounds", JSONArray().put(tunInbound()))
            .put("outbounds", outbounds)
            .put("route", JSONObject()
                .put("auto_detect_interface", true)
                .put("rules", JSONArray().put(JSONObject().put("protocol", "dns").put("action", "hijack-dns")))
                .put("final", ConfigBuilder.SELECTOR_TAG))
            .toString()
    }

    /** 新建一个 tun 入站。 */
    fun tunInbound(): JSONObject = JSONObject()
        .put("type", "tun")
        .put("tag", "tun-in")
        .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
        .put("mtu", 9000)
        .put("auto_route", true)
        .put("strict_route", true)
}
