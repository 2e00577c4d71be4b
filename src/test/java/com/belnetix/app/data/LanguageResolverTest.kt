/*
 * Checks how LanguageResolver.effectiveTag turns an app language choice plus the system locale
 * list into one of the supported tags.
 */
package com.belnetix.app.data

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageResolverTest {
    /**
     * The system locales are given in priority order as language tags.
     */
    private fun tag(choice: String, vararg system: String) =
        LanguageResolver.effectiveTag(choice, system.map(Locale::forLanguageTag))

    @Test
    fun rules() {
        assertEquals("en", tag("system", "fr", "en-GB", "zh-CN")) // first recognized system locale
        assertEquals("zh-TW", tag("system", "zh-Hant-CN")) // script beats region
        assertEquals("zh-CN", tag("system", "zh-Hans-HK"))
        assertEquals("zh-TW", tag("system", "zh-HK"))
        assertEquals("zh-CN", tag("system", "zh"))
        assertEquals("zh-CN", tag("system", "fr"))
        assertEquals("zh-TW", tag("fr", "zh-MO")) // unknown choice follows the system
        assertEquals("en", tag("en", "zh-TW"))
    }
}
