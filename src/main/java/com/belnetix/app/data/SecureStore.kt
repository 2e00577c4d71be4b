/*
 * Keeps account, subscription and preference values in one encrypted SharedPreferences file behind
 * a process-wide singleton. The raw panel config is stored as a separate file in filesDir.
 * Property setters write through with apply, so a read right after a set sees the new value while
 * the disk write finishes in the background. Top-level pure functions classify plan state, tier,
 * effective mode and node tag, and the instance methods feed them the stored values.
 * clearSubscriptionCache keeps auth, email, mode and the flags, while clearAccount wipes every
 * key.
 */
package com.belnetix.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File

/**
 * 安全持久化层。落地在 [EncryptedSharedPreferences]，主密钥由 [MasterKey] 管理。
 *
 * 密钥设计：
 *   - `pref_name = dianlian_secure`
 *   - 字段：authData / email / planId / planName / expiredAtSec / deviceLimit /
 *           selectedNodeTag / mode / usedBytes / totalBytes / cachedRawConfig
 *
 * `cachedRawConfig` 不在 SP 里，单独写到 `filesDir/panel-config-cache.json`。
 */
class SecureStore private constructor(context: Context) {

    /**
     * Only the application context is kept, because the single instance outlives any Activity that
     * first calls get.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use deterministic AES256_SIV, so the same name always maps to the same stored
        // entry. Values use AES256_GCM.
        EncryptedSharedPreferences.create(
            appContext,
            "dianlian_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Setting null goes through putString, which SharedPreferences treats as removing the key.
     */
    var authData: String?
        get() = prefs.getString(KEY_AUTH, null)
        set(v) = prefs.edit().putString(KEY_AUTH, v).apply()

    var email: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(v) = prefs.edit().putString(KEY_EMAIL, v).apply()

    /** 订阅 URL */
    var subscribeUrl: String?
        get() = prefs.getString(KEY_SUBSCRIBE, null)
        set(v) = prefs.edit().putString(KEY_SUBSCRIBE, v).apply()

    var planName: String?
        get() = prefs.getString(KEY_PLAN_NAME, null)
        set(v) = prefs.edit().putString(KEY_PLAN_NAME, v).apply()

    /**
     * Returns 0 when unset, and planState and tierOf treat 0 as no plan ID.
     */
    var planId: Int
        get() = prefs.getInt(KEY_PLAN_ID, 0)
        set(v) = prefs.edit().putInt(KEY_PLAN_ID, v).apply()

    /**
     * The value is in Unix seconds. 0 means unset, which classifyPlan reads as not expired.
     */
    var expiredAtSec: Long
        get() = prefs.getLong(KEY_EXPIRED_AT, 0L)
        set(v) = prefs.edit().putLong(KEY_EXPIRED_AT, v).apply()

    /** 套餐设备上限（0=未下发）。 */
    var deviceLimit: Int
        get() = prefs.getInt(KEY_DEVICE_LIMIT, 0)
        set(v) = prefs.edit().putInt(KEY_DEVICE_LIMIT, v).apply()

    /** 订阅快照最近一次加载时刻（Unix 毫秒；0=从未加载）。 */
    var snapshotLoadedAtMs: Long
        get() = prefs.getLong(KEY_SNAPSHOT_AT_MS, 0L)
        set(v) = prefs.edit().putLong(KEY_SNAPSHOT_AT_MS, v).apply()

    /** 是否已有会员快照：以快照加载时刻是否记录过为准。 */
    val hasMembershipSnapshot: Boolean
        get() = snapshotLoadedAtMs > 0

    var usedBytes: Long
        get() = prefs.getLong(KEY_USED, 0L)
        set(v) = prefs.edit().putLong(KEY_USED, v).apply()

    var totalBytes: Long
        get() = prefs.getLong(KEY_TOTAL, 0L)
        set(v) = prefs.edit().putLong(KEY_TOTAL, v).apply()

    var selectedNodeTag: String?
        get() = prefs.getString(KEY_NODE, null)
        set(v) = prefs.edit().putString(KEY_NODE, v).apply()

    /**
     * Falls back to MODE_FAST when unset. The setter stores any string without checking it against
     * the two mode constants.
     */
    var mode: String
        get() = prefs.getString(KEY_MODE, MODE_FAST) ?: MODE_FAST
        set(v) = prefs.edit().putString(KEY_MODE, v).apply()

    /** 诊断开关：是否使用最小配置。 */
    var diagMinimalConfig: Boolean
        get() = prefs.getBoolean(KEY_DIAG_MINIMAL, false)
        set(v) = prefs.edit().putBoolean(KEY_DIAG_MINIMAL, v).apply()

    /** 是否已请求过通知权限。 */
    var notifPermissionAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIF_ASKED, false)
        set(v) = prefs.edit().putBoolean(KEY_NOTIF_ASKED, v).apply()

    /** 原始面板 JSON 文本，落到独立文件。 */
    private val configFile: File get() = File(appContext.filesDir, "panel-config-cache.json")

    /**
     * Overwrites the file in a single writeText call. Unlike loadRawConfig, it lets any IO
     * exception reach the caller.
     */
    fun saveRawConfig(json: String) {
        configFile.writeText(json)
    }

    /**
     * A missing file and a read failure both give null.
     */
    fun loadRawConfig(): String? =
        if (configFile.exists()) runCatching { configFile.readText() }.getOrNull() else null

    fun clearRawConfig() {
        if (configFile.exists()) configFile.delete()
    }

    /** 会员状态：planId 缺失但 planName 存在也算有套餐；expiredAtSec 为 0 视为未过期。 */
    fun planState(nowSec: Long = System.currentTimeMillis() / 1000): PlanState =
        classifyPlan(planId > 0 || planName != null, expiredAtSec, nowSec)

    /** 权限档位，由 planId 与 planName 决定。 */
    fun tier(): Tier = tierOf(planId, planName)

    /** 实际生效模式：按档位决定，不改用户偏好 [mode]。见 [tierEffectiveMode]。 */
    fun effectiveMode(): String = tierEffectiveMode(tier(), mode)

    /** 实际生效的节点 tag。见 [tierEffectiveNodeTag]。 */
    fun effectiveNodeTag(): String? = tierEffectiveNodeTag(tier(), selectedNodeTag)

    /**
     * 清除与订阅相关的缓存（订阅地址、套餐、流量、已选节点与原始配置），保留 authData / 邮箱 / 模式等。
     */
    fun clearSubscriptionCache() {
        // All removals go through one editor, so they are applied together. authData, email, mode
        // and the two flags are kept.
        prefs.edit()
            .remove(KEY_SUBSCRIBE)
            .remove(KEY_PLAN_NAME)
            .remove(KEY_PLAN_ID)
            .remove(KEY_EXPIRED_AT)
            .remove(KEY_DEVICE_LIMIT)
            .remove(KEY_SNAPSHOT_AT_MS)
            .remove(KEY_USED)
            .remove(KEY_TOTAL)
            .remove(KEY_NODE)
            .apply()
        clearRawConfig()
    }

    /** 切换到另一个账号时清掉上一个账号的订阅缓存；按 [email] 忽略大小写比较，同账号不清。 */
    fun switchAccountIfNeeded(newEmail: String) {
        // A blank or missing previous email leaves nothing to compare, so no cache is cleared, for
        // example on first login.
        val prev = email
        if (prev.isNullOrBlank() || prev.equals(newEmail, ignoreCase = true)) return
        clearSubscriptionCache()
    }

    /** 登出 / 强制重置 —— 清空全部字段。 */
    fun clearAccount() {
        // Removes every key in the prefs file, including mode and both flags, and then deletes the
        // raw config file.
        prefs.edit().clear().apply()
        if (configFile.exists()) configFile.delete()
    }

    companion object {
        const val MODE_FAST = "fast"
        const val MODE_SAFE = "safe"
        private const val KEY_AUTH = "auth_data"
        private const val KEY_EMAIL = "email"
        private const val KEY_SUBSCRIBE = "subscribe_url"
        private const val KEY_PLAN_NAME = "plan_name"
        private const val KEY_PLAN_ID = "plan_id"
        private const val KEY_EXPIRED_AT = "expired_at"
        private const val KEY_DEVICE_LIMIT = "device_limit"
        private const val KEY_SNAPSHOT_AT_MS = "snapshot_at_ms"
        private const val KEY_USED = "used_bytes"
        private const val KEY_TOTAL = "total_bytes"
        private const val KEY_NODE = "selected_node"
        private const val KEY_MODE = "mode"
        private const val KEY_DIAG_MINIMAL = "diag_minimal_config"
        private const val KEY_NOTIF_ASKED = "notif_permission_asked"

        /**
         * Volatile, together with the second null check inside synchronized, ensures that only one
         * instance is built when threads race into get.
         */
        @Volatile private var instance: SecureStore? = null

        /**
         * Only the context from the first call is used; contexts passed in later calls are
         * ignored.
         */
        fun get(context: Context): SecureStore =
            instance ?: synchronized(this) {
                instance ?: SecureStore(context).also { instance = it }
            }
    }
}

/**
 * 会员分类——纯函数。
 * `expiredAtSec` / `nowSec` 都是 Unix 秒；`hasPlan` = (planId>0 || planName!=null)。
 */
fun classifyPlan(hasPlan: Boolean, expiredAtSec: Long, nowSec: Long): PlanState = when {
    !hasPlan -> PlanState.NONE
    // Example with nowSec 1000: expiredAtSec 0 gives ACTIVE, 1000 gives EXPIRED and 1001 gives
    // ACTIVE.
    expiredAtSec in 1..nowSec -> PlanState.EXPIRED
    else -> PlanState.ACTIVE
}

/** 权限档位：planId 3 为铂金、2 为青铜；只有套餐名的按青铜；无套餐单独一档。 */
enum class Tier { NONE, BRONZE, PLATINUM }

fun tierOf(planId: Int, planName: String?): Tier = when {
    // planId 3 gives PLATINUM regardless of planName. Any other positive ID, or a non-null
    // planName even if empty, gives BRONZE.
    planId == 3 -> Tier.PLATINUM
    planId > 0 || planName != null -> Tier.BRONZE
    else -> Tier.NONE
}

/** 铂金按用户自选模式运行，其余档位一律 [SecureStore.MODE_FAST]。 */
fun tierEffectiveMode(tier: Tier, mode: String): String =
    if (tier == Tier.PLATINUM) mode else SecureStore.MODE_FAST

/** 铂金按用户所选节点运行，其余档位自动选择（null）。 */
fun tierEffectiveNodeTag(tier: Tier, selectedNodeTag: String?): String? =
    if (tier == Tier.PLATINUM) selectedNodeTag else null
