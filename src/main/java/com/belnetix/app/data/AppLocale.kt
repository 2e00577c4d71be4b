/*
 * Resolves the app language from the saved preference and the system locales. It applies the
 * result by wrapping a context and setting the JVM default locale. Each entry point swallows
 * failures, falling back to the system choice, the default tag, an empty locale list or the
 * unwrapped context.
 */
package com.belnetix.app.data

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

/**
 * 应用语言查询与应用。解析逻辑在 [LanguageResolver]；这里把"偏好"与"系统语言"
 * 两个状态读出来喂给它。
 */
object AppLocale {

    /** 语言偏好值（"system" 表示跟随系统，或显式语言码）；读取失败时为 "system"。 */
    fun choice(context: Context): String =
        runCatching { LanguageStore.get(context).getChoice() }.getOrDefault(LanguageResolver.CHOICE_SYSTEM)

    /** 设置语言偏好；失败时静默忽略。 */
    fun setChoice(context: Context, choice: String) {
        runCatching { LanguageStore.get(context).setChoice(choice) }
    }

    /** 最终生效语言标签；解析失败时为 "zh-CN"。 */
    fun effectiveTag(context: Context): String =
        runCatching {
            // Both inputs already have their own fallbacks, so only a resolver failure reaches the
            // default tag.
            LanguageResolver.effectiveTag(choice(context), systemLocales())
        }.getOrDefault(LanguageResolver.DEFAULT_TAG)

    /** 生效语言对应的 [Locale]。 */
    fun effectiveLocale(context: Context): Locale = LanguageResolver.localeForTag(effectiveTag(context))

    /** 系统首选语言列表；读取失败时为空列表。 */
    fun systemLocales(): List<Locale> =
        runCatching {
            // Copies the platform LocaleList into a List, keeping its priority order.
            val list = Resources.getSystem().configuration.locales
            (0 until list.size()).map { list[it] }
        }.getOrDefault(emptyList())

    /**
     * 把生效语言套到基础 Context 上，返回新建的配置上下文；失败时原样返回基础 Context。
     * 同时把 JVM 默认 Locale 设为生效语言。
     */
    fun wrap(context: Context): Context {
        return runCatching {
            val target = effectiveLocale(context)
            Locale.setDefault(target) // 裸 String.format(...) 也按生效语言
            // The configuration is copied so the base context's configuration is not modified.
            val cfg = Configuration(context.resources.configuration)
            cfg.setLocale(target)
            // A one-entry list stops resource lookup from falling back to other system languages.
            cfg.setLocales(LocaleList(target))
            context.createConfigurationContext(cfg)
        }.getOrDefault(context)
    }

    /** 语言码对应的母语显示名（不随当前语言翻译）。 */
    fun nativeName(tag: String): String =
        when (tag) {
            // Any other tag, such as "fr", falls to the else branch and shows 简体中文.
            LanguageResolver.CHOICE_ZH_TW -> "繁體中文"
            LanguageResolver.CHOICE_EN -> "English"
            else -> "简体中文" // zh-CN 及未识别码回退简体
        }

    /**
     * 若生效语言已不同于 [createdTag] 则 `recreate()`，返回是否已触发。
     * [createdTag] 为空时不做任何事。
     */
    fun recreateIfLanguageChanged(activity: Activity, createdTag: String): Boolean {
        if (createdTag.isEmpty()) return false
        if (effectiveTag(activity) == createdTag) return false
        // Returns true only when recreate() did not throw.
        return runCatching { activity.recreate(); true }.getOrDefault(false)
    }
}
