/*
 * Checks ConfigBuilder, sanitizeInterfaceAddresses and RuleSetStore under Robolectric. prepare
 * rewrites a panel config into a runnable one, and prepareMinimal keeps a single node. Interface
 * addresses are filtered and counted, and the bundled rule-set assets are copied, and copied again
 * when they change.
 */
package com.belnetix.app.data

import com.belnetix.app.data.ConfigBuilder.SELECTOR_TAG
import com.belnetix.app.data.ConfigBuilder.URLTEST_TAG
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RunConfigTest {
    /**
     * A fixture with three vless nodes across two countries, DNS servers in "address" form with a
     * block server, mixed and tun inbounds, a partial selector, and one remote and one local rule
     * set.
     */
    private val raw = """{
      "dns": {"servers": [
        {"tag": "remote", "address": "tls://8.8.8.8:853", "detour": "direct"},
        {"tag": "local", "address": "local"},
        {"tag": "block", "address": "rcode://refused"},
        {"tag": "doh", "type": "https", "server": "1.1.1.1", "detour": "direct"}],
        "rules": [{"domain": ["ads.example"], "server": "block"}], "final": "block"},
      "inbounds": [{"type": "mixed"}, {"type": "tun", "mtu": 1400, "sniff": true}],
      "outbounds": [
        {"type": "vless", "tag": "香港·01", "server": "127.0.0.1", "server_port": 1},
        {"type": "vless", "tag": "日本·01", "server": "127.0.0.1", "server_port": 2,
          "tls": {"reality": {"enabled": true}, "utls": {"enabled": true, "fingerprint": "firefox"}}},
        {"type": "vless", "tag": "香港·02", "server": "127.0.0.1", "server_port": 3},
        {"type": "selector", "tag": "$SELECTOR_TAG", "outbounds": ["日本·01", "direct"]},
        {"type": "direct", "tag": "direct"}],
      "route": {"rules": [{"rule_set": "geosite-cn", "outbound": "direct"}],
        "rule_set": [{"type": "remote", "tag": "geosite-cn"}, {"type": "local", "tag": "x", "path": "/x.srs"}]}
    }"""

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * Throws NoSuchElementException if no outbound has the tag.
     */
    private fun JSONObject.outbound(tag: String) = getJSONArray("outbounds").objects().first { it.optString("tag") == tag }

    @Test
    fun prepareBuildsGroupsSelectorDnsAndRuleSetPaths() {
        val c = JSONObject(ConfigBuilder.prepare(raw, SecureStore.MODE_FAST, "日本·01", "/rs"))
        // The URL-test group lists every vless node in config order.
        assertEquals("[\"香港·01\",\"日本·01\",\"香港·02\"]", c.outbound(URLTEST_TAG).getJSONArray("outbounds").toString())
        assertEquals("[\"香港·01\",\"香港·02\"]", c.outbound("自动·香港").getJSONArray("outbounds").toString())
        val sel = c.outbound(SELECTOR_TAG)
        // The selector lists the URL-test group first, then the country groups, then its original
        // members, then the nodes not yet present.
        assertEquals("[\"$URLTEST_TAG\",\"自动·香港\",\"自动·日本\",\"日本·01\",\"direct\",\"香港·01\",\"香港·02\"]", sel.getJSONArray("outbounds").toString())
        assertEquals("日本·01", sel.getString("default"))
        // An existing uTLS fingerprint is replaced.
        assertEquals("chrome", c.outbound("日本·01").getJSONObject("tls").getJSONObject("utls").getString("fingerprint"))
        // Remote rule sets get "<dir>/<tag>.srs" as initial_path; local ones get none.
        assertEquals(listOf("/rs/geosite-cn.srs", ""), c.getJSONObject("route").getJSONArray("rule_set").objects().map { it.optString("initial_path") })
        val tun = c.getJSONArray("inbounds").objects().single()
        // The mixed inbound is removed; tun keeps its mtu, gains stack "mixed" and loses sniff.
        assertEquals(listOf(1400, "mixed", false), listOf(tun.getInt("mtu"), tun.getString("stack"), tun.has("sniff")))
        val dns = c.getJSONObject("dns")
        // Each "address" becomes type, server and port; the detour is dropped and the rcode block
        // server disappears.
        assertEquals(
            """[{"tag":"remote","type":"tls","server":"8.8.8.8","server_port":853},{"tag":"local","type":"local"},{"tag":"doh","type":"https","server":"1.1.1.1"}]""",
            dns.getJSONArray("servers").toString(),
        )
        // A rule aimed at the block server becomes a predefined refused action, and final "block"
        // becomes a last rule with no match.
        assertEquals(
            """[{"domain":["ads.example"],"action":"predefined","rcode":"refused"},{"action":"predefined","rcode":"refused"}]""",
            dns.getJSONArray("rules").toString(),
        )
        assertFalse(dns.has("final"))
        // Selecting a country group tag makes the URL-test group the default.
        assertEquals(URLTEST_TAG, JSONObject(ConfigBuilder.prepare(raw, SecureStore.MODE_FAST, "自动·香港")).outbound(SELECTOR_TAG).getString("default"))
    }

    @Test
    fun safeModeSendsAllThroughSelectorAndMinimalKeepsOneNode() {
        val safe = JSONObject(ConfigBuilder.prepare(raw, SecureStore.MODE_SAFE, null))
        val route = safe.getJSONObject("route")
        // Safe mode keeps only the DNS hijack route rule, sends everything to the selector and
        // drops rule sets; DNS has no rules and ends at "remote".
        assertEquals(listOf("""[{"protocol":"dns","action":"hijack-dns"}]""", SELECTOR_TAG, "false"),
            listOf(route.getJSONArray("rules").toString(), route.getString("final"), route.has("rule_set").toString()))
        assertEquals("[] remote", safe.getJSONObject("dns").let { "${it.getJSONArray("rules")} ${it.getString("final")}" })
        // A config with no proxy outbound throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { ConfigBuilder.prepare("""{"outbounds":[]}""", SecureStore.MODE_FAST, null) }

        val (min, tag) = ConfigBuilder.prepareMinimal(raw, "香港·02")
        val m = JSONObject(min)
        assertEquals("香港·02", tag)
        assertEquals(listOf("香港·02", "direct"), m.getJSONArray("outbounds").objects().map { it.getString("tag") })
        // Both the route final and the first DNS server's detour point at the kept node.
        assertEquals(listOf(tag, tag), listOf(m.getJSONObject("route").getString("final"), m.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("detour")))
        // An unknown tag falls back to the first node.
        assertEquals("香港·01", ConfigBuilder.prepareMinimal(raw, "gone").second)
        assertThrows(IllegalStateException::class.java) { ConfigBuilder.prepareMinimal("""{"outbounds":[{"type":"direct"}]}""", null) }
    }

    @Test
    fun interfaceAddressesAreCleaned() {
        val r = sanitizeInterfaceAddresses(listOf(
            "fe80::1%wlan0" to 64, " 10.0.0.2 " to 24, "::ffff:1.2.3.4" to 96, "256.1.1.1" to 24, "10.0.0.3" to 33,
            null to 8, "%eth0" to 64, "fe80:::1" to 64, "::1.2.3.999" to 96, "wlan0" to 24,
        ))
        assertEquals(listOf("fe80::1/64", "10.0.0.2/24", "::ffff:1.2.3.4/96"), r.addresses)
        // Two inputs carry a % zone: fe80::1%wlan0 is kept and %eth0 is dropped. Seven are
        // dropped: the bad octet, /33 on IPv4, null, the empty remainder, the triple colon, 999
        // and a bare name.
        assertEquals(2 to 7, r.zoneStripped to r.dropped)
    }

    @Test
    fun ruleSetsAreCopiedAndRecopiedWhenChanged() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(RuleSetStore.ensureDir(app)!!)
        for (name in listOf("geosite-cn.srs", "geoip-cn.srs")) {
            val asset = app.assets.open("rulesets/$name").use { it.readBytes() }
            val f = File(dir, name)
            assertArrayEquals(asset, f.readBytes())
            // A one-byte overwrite makes the file differ from the asset, so the next ensureDir
            // call copies it again.
            f.writeBytes(byteArrayOf(1))
            RuleSetStore.ensureDir(app)
            assertArrayEquals(asset, f.readBytes())
        }
    }
}
