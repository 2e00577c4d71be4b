/*
 * Checks share-link parsing into LinkNode values, and the tier rules that cap the connection mode
 * and node choice for non-platinum plans.
 */
package com.belnetix.app.data

import com.belnetix.app.data.SecureStore.Companion.MODE_FAST
import com.belnetix.app.data.SecureStore.Companion.MODE_SAFE
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinkAndTierRulesTest {
    @Test fun shareLinksParseFromBase64OrPlainSkippingBadLines() {
        val text = """
            vless://id-1@127.0.0.1:8443?flow=xtls-rprx-vision&pbk=KEY&sid=ab12&sni=s.example&fp=chrome#%E9%A6%99%E6%B8%AF%C2%B701
            vmess://eyJ2IjoyfQ==
            vless://127.0.0.1:8443#no-user
            vless://id-2@127.0.0.1:70000#bad-port
            vless://id-3@[::1]:9000
        """.trimIndent()
        // Only two nodes survive: vmess, a link without a user id and port 70000 are dropped. A
        // link without a fragment is named from its host and port, and a percent-encoded fragment
        // becomes the name.
        val nodes = listOf(
            LinkNode("香港·01", "id-1", "127.0.0.1", 8443, "xtls-rprx-vision", "KEY", "ab12", "s.example", "chrome"),
            LinkNode("::1:9000", "id-3", "::1", 9000, null, null, null, null, null),
        )
        assertEquals(nodes, Subscription.parseShareLinks(text))
        // The same text as URL-safe Base64 without padding parses to the same nodes.
        assertEquals(nodes, Subscription.parseShareLinks(Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())))
    }

    @Test fun tierDecidesModeAndNode() {
        // Plan id 3 maps to platinum and 2 to bronze; id 0 maps to bronze when a plan name exists
        // and to none without one.
        assertEquals(listOf(Tier.PLATINUM, Tier.BRONZE, Tier.BRONZE, Tier.NONE),
            listOf(tierOf(3, "铂金"), tierOf(2, null), tierOf(0, "旧套餐"), tierOf(0, null)))
        assertEquals(MODE_SAFE, tierEffectiveMode(Tier.PLATINUM, MODE_SAFE))
        assertEquals("日本·01", tierEffectiveNodeTag(Tier.PLATINUM, "日本·01"))
        // Below platinum, safe mode is forced to fast and any chosen node is cleared.
        for (tier in listOf(Tier.BRONZE, Tier.NONE)) {
            assertEquals(MODE_FAST, tierEffectiveMode(tier, MODE_SAFE))
            assertNull(tierEffectiveNodeTag(tier, "日本·01"))
        }
    }
}
