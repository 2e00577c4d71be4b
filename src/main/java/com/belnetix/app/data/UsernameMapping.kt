/*
 * Maps usernames to synthetic login emails under one fixed domain and back again. It also
 * validates usernames and turns login-box input into the identifier sent to the backend. Mapping
 * does not validate: usernameToEmail only trims and lowercases, so callers needing a legal name
 * must check it first.
 */
package com.belnetix.app.data

/**
 * 用户名 ↔ 合成邮箱 映射。
 *
 * 账号操作在线传输时把用户名映射成 `username@users.example`。
 *
 * 用户名规则：3–32 位，首位字母数字，末位不为 . / -；本地据此校验。
 */
object UsernameMapping {

    const val SYNTHETIC_DOMAIN = "users.example"

    /** 供展示的规范化用户名：trim 后合法就返回，否则 null（调用方可回退显示原值）。 */
    fun normalizeUsername(raw: String): String? {
        val name = raw.trim()
        // Length is measured after trimming, so "  ab  " becomes "ab" with length 2 and returns
        // null.
        if (name.length !in 3..32) return null
        if (!USERNAME_RE.matches(name)) return null
        // The regex already fixes the first character; this rejects a trailing dot or dash, so
        // "ab_" passes but "ab." fails.
        if (name.endsWith(".") || name.endsWith("-")) return null
        return name
    }

    /** 用户名是否可用于注册 / 登录。 */
    fun isValidUsername(raw: String): Boolean = normalizeUsername(raw) != null

    /**
     * 用户名 → 后端合成登录标识。由用户名原样派生；大小写不敏感（固定转小写）。
     */
    fun usernameToEmail(username: String): String {
        val u = username.trim().lowercase()
        return "$u@$SYNTHETIC_DOMAIN"
    }

    /** 该邮箱是否是本系统的合成标识（用于从标识里取回用户名） */
    fun isSyntheticEmail(email: String?): Boolean =
        email?.trim()?.lowercase()?.endsWith("@$SYNTHETIC_DOMAIN") == true

    /** 从合成邮箱里取回用户名；非合成邮箱返回 null */
    fun usernameOf(email: String?): String? {
        val e = email?.trim() ?: return null
        if (!isSyntheticEmail(e)) return null
        return e.substringBefore('@').ifBlank { null }
    }

    /** 界面展示用的账号名：合成邮箱取回用户名，其它原样；空返回 null */
    fun displayAccount(email: String?): String? {
        if (email == null) return null
        // A non-synthetic address, or a synthetic one with a blank local part, is returned
        // untrimmed as given.
        return usernameOf(email) ?: email
    }

    /**
     * 把登录框内容解析成传给后端的标识。
     *   - 含 `@` → 用户自己输入的邮箱，原样提交。
     *   - 否则 → 按用户名解析成合成邮箱。
     */
    fun resolveLoginIdentifier(raw: String): String {
        val input = raw.trim()
        return if (input.contains('@')) input else usernameToEmail(input)
    }

    private val USERNAME_RE = Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$")
}
