/*
 * Wraps the panel's HTTP API for login, registration, email verification, password change,
 * subscription info and subscription downloads. Each public method builds an optional JSON body
 * and sends it through request(), which hands off to EntryTransport.execute. The reply is read
 * with parseJson, and failures become ApiException carrying either the server's text from
 * serverMessage or a localized fallback that includes the HTTP status code. login or register
 * yields an auth_data token that changePassword and getSubscribe take back in. getSubscribe yields
 * the subscribe URL that fetchSingboxConfig and fetchShareLinks download. The object holds no
 * mutable state, so calls can run in any order.
 */
package com.belnetix.app.data

import com.belnetix.app.R
import org.json.JSONObject

/** 通过 [EntryTransport] 请求 API。 */
object ApiClient {

    /**
     * Every panel endpoint is built on this https origin; the two subscription fetches use the
     * caller's URL instead.
     */
    const val BASE = "https://${EntryTransport.PANEL_HOST}"

    private const val UA_APP = "Client-Android/0.1"

    /**
     * fetchSingboxConfig and fetchShareLinks send identical requests except for this header versus
     * UA_APP.
     */
    private const val UA_SINGBOX = "sing-box/1.14.4"

    /**
     * POST /api/v1/passport/auth/login，成功返回 auth_data。
     */
    suspend fun login(email: String, password: String): String {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .toString()
        val (code, text) = request(
            method = "POST",
            url = "$BASE/api/v1/passport/auth/login",
            jsonBody = body,
            userAgent = UA_APP,
            authData = null,
        )
        // Panel calls never check the status code. A non-JSON body, such as an HTML error page,
        // ends here with only the code in the message; otherwise success is judged from the body
        // alone.
        val json = parseJson(text)
            ?: throw ApiException(AppStrings.get(R.string.err_server_abnormal_fmt, code))
        // optString yields an empty string for a missing key, so a missing or blank token both
        // become null and count as a failed login.
        val authData = json.optJSONObject("data")?.optString("auth_data")?.takeIf { it.isNotBlank() }
        if (authData == null) {
            throw ApiException(serverMessage(json) ?: AppStrings.get(R.string.err_login_failed_fmt, code))
        }
        return authData
    }

    /** GET /api/v1/guest/comm/config，需 App UA。 */
    suspend fun fetchCommConfig(): CommConfig {
        val (code, text) = request(
            method = "GET",
            url = "$BASE/api/v1/guest/comm/config",
            jsonBody = null,
            userAgent = UA_APP,
            authData = null,
        )
        val json = parseJson(text)
            ?: throw ApiException(AppStrings.get(R.string.err_server_abnormal_fmt, code))
        val data = json.optJSONObject("data")
            ?: throw ApiException(serverMessage(json) ?: AppStrings.get(R.string.err_comm_config_fmt, code))
        return CommConfig(isEmailVerify = data.optInt("is_email_verify", 0) == 1)
    }

    /**
     * POST /api/v1/passport/comm/sendEmailVerify，JSON body email，需 App UA。
     * 响应 `status` 为 `success` 视为成功。
     */
    suspend fun sendEmailVerify(email: String) {
        val body = JSONObject().put("email", email).toString()
        val (code, text) = request(
            method = "POST",
            url = "$BASE/api/v1/passport/comm/sendEmailVerify",
            jsonBody = body,
            userAgent = UA_APP,
            authData = null,
        )
        val json = parseJson(text)
            ?: throw ApiException(AppStrings.get(R.string.err_server_abnormal_fmt, code))
        if (json.optString("status") != "success") {
            throw ApiException(serverMessage(json) ?: AppStrings.get(R.string.err_code_send_http_fmt, code))
        }
    }

    /**
     * POST /api/v1/passport/auth/register。
     * 响应含 auth_data 时直接返回；否则返回 null，调用方需再 [login]。
     */
    suspend fun register(
        email: String,
        password: String,
        inviteCode: String?,
        emailCode: String?,
    ): String? {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
        // Blank codes are left out of the body entirely, and present ones are trimmed, so "  ab12
        // " is sent as "ab12".
        if (!inviteCode.isNullOrBlank()) body.put("invite_code", inviteCode.trim())
        if (!emailCode.isNullOrBlank()) body.put("email_code", emailCode.trim())
        val (code, text) = request(
            method = "POST",
            url = "$BASE/api/v1/passport/auth/register",
            jsonBody = body.toString(),
            userAgent = UA_APP,
            authData = null,
        )
        val json = parseJson(text)
            ?: throw ApiException(AppStrings.get(R.string.err_server_abnormal_fmt, code))
        val authData = json.optJSONObject("data")?.optString("auth_data")?.takeIf { it.isNotBlank() }
        // A usable token is returned before the status field is looked at, so a body with
        // auth_data succeeds whatever its status says.
        if (authData != null) return authData
        if (json.optString("status") != "success") {
            throw ApiException(serverMessage(json) ?: AppStrings.get(R.string.err_register_http_fmt, code))
        }
        return null // 注册成功但没自动登录 -> 调用方需 login()
    }

    /** POST /api/v1/user/changePassword，JSON body。 */
    suspend fun changePassword(authData: String, oldPassword: String, newPassword: String) {
        val body = JSONObject()
            .put("old_password", oldPassword)
            .put("new_password", newPassword)
            .toString()
        val (code, text) = request(
            method = "POST",
            url = "$BASE/api/v1/user/changePassword",
            jsonBody = body,
            userAgent = UA_APP,
            authData = authData,
        )
        val json = parseJson(text)
            ?: throw ApiException(AppStrings.get(R.string.err_server_abnormal_fmt, code))
        if (json.optString("status") != "success") {
            throw ApiException(serverMessage(json) ?: AppStrings.get(R.string.err_change_password_fmt, code))
        }
    }

    /** GET /api/v1/user/getSubscribe。 */
    suspend fun getSubscribe(authData: String): SubscribeInfo {
        val (code, text) = request(
            method = "GET",
            url = "$BASE/api/v1/user/getSubscribe",
            jsonBody = null,
            userAgent = UA_APP,
            authData = authData,
        )
        val json = parseJson(text)
            ?: throw ApiException(AppStrings.get(R.string.err_server_abnormal_fmt, code))
        val data = json.optJSONObject("data")
            ?: throw ApiException(serverMessage(json) ?: AppStrings.get(R.string.err_subscribe_info_fmt, code))
        val subscribeUrl = data.optString("subscribe_url").takeIf { it.isNotBlank() }
            ?: throw ApiException(AppStrings.get(R.string.err_no_subscription))

        val plan = data.optJSONObject("plan")
        // A JSON null or absent plan_id gives no id. A value of 0 or below also maps to null
        // through takeIf.
        val planId = if (data.has("plan_id") && !data.isNull("plan_id")) {
            data.optInt("plan_id").takeIf { it > 0 }
        } else null
        val planName = plan?.optString("name")?.takeIf { it.isNotBlank() }
        // A plan object without a valid plan_id still counts as having a plan, and so does a valid
        // id without a plan object.
        val hasPlan = planId != null || plan != null

        val expiredAt = data.optLong("expired_at", 0L)
        // Upload and download are summed, e.g. u=100 and d=250 give 350 used bytes; a missing
        // field adds 0.
        val used = data.optLong("u", 0L) + data.optLong("d", 0L)
        val total = data.optLong("transfer_enable", 0L)
        // The top-level limit wins when it is positive, then the plan's, else 0; e.g. top-level 0
        // and plan 3 give 3.
        val deviceLimit = data.optInt("device_limit", 0).takeIf { it > 0 }
            ?: plan?.optInt("device_limit", 0)?.takeIf { it > 0 }
            ?: 0

        return SubscribeInfo(
            subscribeUrl = subscribeUrl,
            planName = planName,
            planId = planId,
            hasPlan = hasPlan,
            expiredAtSec = expiredAt,
            usedBytes = used,
            totalBytes = total,
            deviceLimit = deviceLimit,
        )
    }

    /**
     * 拉取 sing-box 配置 JSON。
     */
    suspend fun fetchSingboxConfig(subscribeUrl: String, authData: String?): String {
        val (code, text) = request(
            method = "GET",
            url = subscribeUrl,
            jsonBody = null,
            userAgent = UA_SINGBOX,
            authData = authData,
        )
        // Unlike the panel calls, subscription fetches check the HTTP range before looking at the
        // body.
        if (code !in 200..299) {
            throw ApiException(AppStrings.get(R.string.err_line_config_http_fmt, code))
        }
        // Only the first non-blank character is checked for '{'. The untrimmed text is returned
        // without parsing it as full JSON.
        val trimmed = text.trimStart()
        if (!trimmed.startsWith("{")) {
            throw ApiException(AppStrings.get(R.string.err_line_config_format))
        }
        return text
    }

    /**
     * 拉取订阅链接原文，以 App UA 请求。
     */
    suspend fun fetchShareLinks(subscribeUrl: String, authData: String?): String {
        val (code, text) = request(
            method = "GET",
            url = subscribeUrl,
            jsonBody = null,
            userAgent = UA_APP,
            authData = authData,
        )
        if (code !in 200..299) {
            throw ApiException(AppStrings.get(R.string.err_line_list_http_fmt, code))
        }
        // The body is returned as is, with no format check.
        return text
    }

    /**
     * Prefers a non-blank top-level message. Otherwise it takes the first entry of the array under
     * whichever errors key the iterator yields first. Null tells callers to use their localized
     * fallback.
     */
    private fun serverMessage(json: JSONObject): String? {
        val message = json.optString("message").takeIf { it.isNotBlank() }
        if (message != null) return message
        val errors = json.optJSONObject("errors") ?: return null
        if (errors.length() == 0) return null
        val firstKey = errors.keys().next()
        val arr = errors.optJSONArray(firstKey)
        return arr?.optString(0)?.takeIf { it.isNotBlank() }
    }

    /**
     * 经 [EntryTransport] 发出单次请求，返回 (HTTP 状态码, 响应文本)。
     */
    private suspend fun request(
        method: String,
        url: String,
        jsonBody: String?,
        userAgent: String,
        authData: String?,
    ): Pair<Int, String> = EntryTransport.execute(method, url, jsonBody, userAgent, authData)

    /**
     * Any parse failure, including a JSON array or an empty body, yields null instead of throwing.
     */
    private fun parseJson(text: String): JSONObject? = runCatching { JSONObject(text) }.getOrNull()
}
