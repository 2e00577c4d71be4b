/*
 * Persists the language choice in private SharedPreferences through one process-wide instance.
 * Reads and writes both pass through LanguageResolver.normalizeChoice, and preference failures are
 * swallowed, so reads always yield a valid choice.
 */
package com.belnetix.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 应用内语言偏好持久化（SharedPreferences）。
 * 写入使用异步 [SharedPreferences.Editor.apply]。
 */
class LanguageStore private constructor(context: Context) {
    /**
     * This is null when the preferences cannot be opened; getChoice then returns follow-system and
     * setChoice does nothing.
     */
    private val prefs: SharedPreferences? =
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }.getOrNull()

    /** 已存选择；未设置 / 非法 / 读取失败均回退为跟随系统。 */
    fun getChoice(): String =
        LanguageResolver.normalizeChoice(
            prefs?.let { runCatching { it.getString(KEY_LANGUAGE_CHOICE, null) }.getOrNull() },
        )

    /** 持久化语言选择；[value] 非法按跟随系统落盘。 */
    fun setChoice(value: String) {
        val p = prefs ?: return
        runCatching {
            p.edit()
                .putString(KEY_LANGUAGE_CHOICE, LanguageResolver.normalizeChoice(value))
                .apply()
        }
    }

    companion object {
        const val PREFS_NAME = "dianlian_language"
        const val KEY_LANGUAGE_CHOICE = "language_choice"

        @Volatile
        private var instance: LanguageStore? = null

        /**
         * Double-checked locking: only the first caller's context is used to build the shared
         * instance.
         */
        fun get(context: Context): LanguageStore =
            instance ?: synchronized(this) {
                instance ?: LanguageStore(context).also { instance = it }
            }
    }
}
