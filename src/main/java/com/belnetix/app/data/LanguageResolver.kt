/*
 * Turns a stored language choice and the system's ordered locale list into one supported tag, and
 * that tag into a Locale. Every input is normalized first, so unknown choices behave as
 * follow-system, and unrecognised locales fall back to simplified Chinese.
 */
package com.belnetix.app.data

import java.util.Locale

/** 应用内语言偏好：显示语言决策（纯逻辑）。 */
object LanguageResolver {
    /** 用户可选的语言偏好。[CHOICE_SYSTEM] = 跟随系统。 */
    const val CHOICE_SYSTEM = "system"
    const val CHOICE_ZH_CN = "zh-CN"
    const val CHOICE_ZH_TW = "zh-TW"
    const val CHOICE_EN = "en"

    /** 受支持的语言标签；非 [CHOICE_SYSTEM] 的选择必须落在此集合内。 */
    val SUPPORTED_TAGS: List<String> = listOf(CHOICE_ZH_CN, CHOICE_ZH_TW, CHOICE_EN)

    /** 选择器展示的全部选项（含“跟随系统”）。 */
    val CHOICES: List<String> = listOf(CHOICE_SYSTEM, CHOICE_ZH_CN, CHOICE_ZH_TW, CHOICE_EN)

    /** 默认回退语言。 */
    const val DEFAULT_TAG = CHOICE_ZH_CN

    /** 非法 / 空值一律按跟随系统处理。 */
    fun normalizeChoice(raw: String?): String = if (raw != null && raw in CHOICES) raw else CHOICE_SYSTEM

    /**
     * 解析“系统语言列表(按优先级排序)”得到实际生效语言标签。
     * [CHOICE_SYSTEM]：取首个可识别的语言；都识别不了回退 [DEFAULT_TAG]。
     */
    fun effectiveTag(choice: String, systemLocales: List<Locale>): String {
        // Normalizing first means an unlisted value such as "fr" behaves like "system" rather than
        // being returned as is.
        val normalized = normalizeChoice(choice)
        if (normalized != CHOICE_SYSTEM) return normalized
        // The first recognised locale wins: for [fr-FR, zh-HK], fr maps to null and zh-HK gives
        // zh-TW.
        for (l in systemLocales) {
            tagForSystemLocale(l)?.let { return it }
        }
        return DEFAULT_TAG
    }

    /** 把单个系统语言映射到受支持标签；不识别返回 null。 */
    fun tagForSystemLocale(locale: Locale): String? {
        return when (locale.language) {
            "zh" -> if (isTraditionalChinese(locale)) CHOICE_ZH_TW else CHOICE_ZH_CN
            "en" -> CHOICE_EN
            else -> null
        }
    }

    /**
     * An explicit script outranks the region, so zh-Hans-HK counts as simplified even though HK is
     * in the set.
     */
    private fun isTraditionalChinese(locale: Locale): Boolean =
        when {
            locale.script == "Hant" -> true
            locale.script == "Hans" -> false
            else -> locale.country in setOf("TW", "HK", "MO")
        }

    /** SUPPORTED_TAGS 内的 BCP-47 标签 → Locale。 */
    fun localeForTag(tag: String): Locale = Locale.forLanguageTag(if (tag in SUPPORTED_TAGS) tag else DEFAULT_TAG)
}
