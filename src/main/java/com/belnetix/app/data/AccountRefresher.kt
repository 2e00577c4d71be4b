/*
 * Refreshes the stored account snapshot from the subscription endpoint. It then keeps the cached
 * node config in step with plan validity, and throws when neither config source yields nodes.
 */
package com.belnetix.app.data

import com.belnetix.app.R

/**
 * "刷新账户"：拉最新订阅信息刷新账户快照，并按当前有效性同步节点配置。
 *
 * 配置通道：优先 sing-box 订阅（`fetchSingboxConfig`），失败则降级为分享链接
 * （`fetchShareLinks`），解析出节点后经 [Subscription.configFromLinks] 生成配置。
 *
 * 仅在计划生效时拉配置；计划非生效时账户信息照常写入 SecureStore，但清掉缓存配置与所选节点。
 *
 * 未登录时抛 [ApiException]。
 */
object AccountRefresher {

    /** 拉订阅并刷新账户快照 + 按有效性同步节点配置。 */
    suspend fun refresh(store: SecureStore) {
        val authData = store.authData
            ?: throw ApiException(AppStrings.get(R.string.err_not_logged_in))
        val info = ApiClient.getSubscribe(authData)

        store.subscribeUrl = info.subscribeUrl
        store.planName = info.planName
        // A missing plan id is stored as 0.
        store.planId = info.planId ?: 0
        store.expiredAtSec = info.expiredAtSec
        store.deviceLimit = info.deviceLimit
        store.usedBytes = info.usedBytes
        store.totalBytes = info.totalBytes
        store.snapshotLoadedAtMs = System.currentTimeMillis()

        // Time is compared in seconds, so 12,345 ms gives 12 s because integer division drops the
        // remainder.
        if (info.planState(System.currentTimeMillis() / 1000) != PlanState.ACTIVE) {
            // 计划非生效：保留刚写入的信息，但清掉缓存配置与所选节点。
            store.clearRawConfig()
            store.selectedNodeTag = null
            return
        }
        // 计划生效：优先 sing-box 配置。
        val downloaded = runCatching { ApiClient.fetchSingboxConfig(info.subscribeUrl, authData) }
        if (downloaded.isSuccess) {
            store.saveRawConfig(downloaded.getOrThrow())
            return
        }
        // sing-box 配置拉取失败，改取分享链接。
        val shareText = ApiClient.fetchShareLinks(info.subscribeUrl, authData)
        val parsed = Subscription.parseShareLinks(shareText)
        if (parsed.isNotEmpty()) {
            store.saveRawConfig(Subscription.configFromLinks(parsed))
            return
        }
        // 分享链接里没有节点：抛出 sing-box 拉取时的原始错误。
        throw downloaded.exceptionOrNull()!!
    }

    /** 已有缓存配置时返回保留提示后缀，否则为空串。 */
    fun retainedNote(store: SecureStore): String {
        // The suffix depends only on whether a cached config exists, not on plan state.
        return if (store.loadRawConfig() != null) {
            AppStrings.get(R.string.retained_note_suffix)
        } else {
            ""
        }
    }
}
