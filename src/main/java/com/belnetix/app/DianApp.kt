/*
 * Boots the app in two stages. attachBaseContext starts start-up tracing and swaps in a
 * language-wrapped context. onCreate then initialises tracing, strings, secure storage and entry
 * transport, marking each stage.
 */
package com.belnetix.app

import android.app.Application
import android.content.Context
import com.belnetix.app.data.AppLocale
import com.belnetix.app.data.AppStrings
import com.belnetix.app.data.EntryTransport
import com.belnetix.app.data.SecureStore
import com.belnetix.app.data.StartTrace

/**
 * Application 单例：装配启动遥测、语言上下文、文本、安全存储与入口传输。
 */
open class DianApp : Application() {

    override fun attachBaseContext(base: Context) {
        // 最先装上启动记录器，早于任何组件初始化。
        StartTrace.installRecorder(base)
        // 把生效语言套到应用 Context 上；包装失败时回退为基础 Context。
        val wrapped = runCatching { AppLocale.wrap(base) }.getOrDefault(base)
        // The wrapped context becomes the app's base, so resources resolve in the effective
        // language.
        super.attachBaseContext(wrapped)
        StartTrace.mark("app_attach")
    }

    override fun onCreate() {
        super.onCreate()
        // 必须在 mark("app_create") 之前初始化。
        StartTrace.init(this)
        StartTrace.mark("app_create")
        // 让 AppStrings 拿到应用 Context；必须先于任何取文本的调用。
        runCatching { AppStrings.init(this) }
        // 提前创建 SecureStore 实例。
        runCatching { SecureStore.get(this) }
        // 预热入口传输。
        runCatching { EntryTransport.init(this) }
        // This mark is reached even if an init above failed, because each runCatching swallows its
        // own error.
        StartTrace.mark("app_create_end")
    }
}
