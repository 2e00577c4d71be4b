package com.belnetix.app.data

import android.content.Context

/**
 * Resolves localized strings for NON-UI (data/model) code, from app-shipped resources.
 * Falls back to the application context when locale wrapping fails.
 */
object AppStrings {
    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun get(resId: Int, vararg args: Any): String {
        val ctx = appContext ?: return ""
        val localized = runCatching { AppLocale.wrap(ctx) }.getOrDefault(ctx)
        return if (args.isEmpty()) localized.getString(resId) else localized.getString(resId, *args)
    }
}
