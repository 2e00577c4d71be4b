/*
 * Persists update-check state in a private SharedPreferences file behind a process-wide singleton.
 * Every property reads or writes the preferences directly, so all callers see the same values and
 * they survive restarts. Writes use apply, which updates the in-memory copy at once and saves to
 * disk in the background.
 */
package com.belnetix.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * 更新检查的客户端状态持久化。
 *
 *   - install_id：稳定的安装标识，UUID 一次生成后永久复用，用于 rolloutBucket 计算。
 *   - last_check_ms：上次检查时间，给自动检查门槛使用。
 *   - snooze_until_ms：暂缓弹窗的截止时间。
 */
class UpdateStore private constructor(context: Context) {

    /**
     * The application context is kept so that the singleton never holds an activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 稳定安装标识：首次访问生成 UUID 并落盘，此后永久复用。 */
    val installId: String
        get() = prefs.getString(KEY_INSTALL_ID, null)
            ?: synchronized(this) {
                // The second read inside the lock stops two first-time callers from storing
                // different UUIDs; apply makes the new value visible to later reads at once.
                prefs.getString(KEY_INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString(KEY_INSTALL_ID, it).apply()
                }
            }

    /** 本设备的分群值，由 installId 计算得到。 */
    val bucket: Int get() = rolloutBucket(installId)

    /** 上次检查的时间戳（ms）；0 表示从未检查。 */
    var lastCheckMs: Long
        get() = prefs.getLong(KEY_LAST_CHECK, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_CHECK, value).apply() }

    /** 暂缓弹窗的截止时间戳（ms）；0 表示未暂缓。 */
    var snoozeUntilMs: Long
        get() = prefs.getLong(KEY_SNOOZE_UNTIL, 0L)
        set(value) { prefs.edit().putLong(KEY_SNOOZE_UNTIL, value).apply() }

    companion object {
        private const val PREFS_NAME = "dianlian_update"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_LAST_CHECK = "last_check_ms"
        private const val KEY_SNOOZE_UNTIL = "snooze_until_ms"

        @Volatile private var instance: UpdateStore? = null

        fun get(context: Context): UpdateStore =
            instance ?: synchronized(this) {
                // Double-checked locking builds one instance, and the context passed on the first
                // call is the only one used.
                instance ?: UpdateStore(context).also { instance = it }
            }
    }
}
