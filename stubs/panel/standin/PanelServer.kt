/*
 * Serves the panel, subscription and update hosts from one in-process listener whose certificate
 * no public authority signed. [start] writes that certificate into a temporary PKCS12 file and
 * names the file as the JVM's default trust store through system properties, so default TLS
 * clients in this process accept it.
 */
package standin

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the panel server: the app's API at https://app.panel.example (passport, user and
 * subscription endpoints), the subscription link, `/entries.json`, and the update manifest / APK at
 * https://updates.example/ (the APK also on the panel host). One TLS listener on 127.0.0.1:443
 * serves every name, told apart by the Host header. Accounts, tokens and plans live in memory;
 * every answer is computed from the request. A new account has no plan (billing answers unpaid);
 * only tests grant one with [grantPlan].
 */
object PanelServer {
    const val PORT = 443
    private const val PANEL = "app.panel.example"
    private const val UPDATES = "updates.example"
    private const val TRUST_PASSWORD = "standin"

    private class Account(var password: String, val subToken: String) {
        var planId = 0
        var planName: String? = null
        var expiredAt = 0L
        var download = 0L
    }

    private val random = SecureRandom()
    private var server: MockWebServer? = null
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val outbox = HashMap<String, String>()
    private val log = CopyOnWriteArrayList<String>()
    /** Reality key pair stand-in: one public key per server run. */
    private val realityKey = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    /** Held so MockWebServer's per-request INFO lines stay off. */
    private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    /** Two ports that were free when the object loaded, left closed. */
    private val closedPorts = List(2) { ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort } }

    // Settings; [reset] gives them their defaults.
    @Volatile var emailVerify = false
    @Volatile var nodes: List<Pair<String, Int>> = emptyList()
    @Volatile var singboxServed = true
    @Volatile var entriesJson: String? = null
    @Volatile var entriesVersion = 2
    @Volatile var latestCode = 1
    @Volatile var latestName = "0.1"
    @Volatile var minimumCode = 0
    @Volatile var rolloutPercent = 100
    @Volatile var halt = false
    @Volatile var notes = ""
    @Volatile var apk = ByteArray(0)
    /** The next this many APK answers are cut off halfway through the body. */
    @Volatile var cutDownloads = 0
    /** Nonzero: a front proxy answers every /api/ request with this HTTP code, an HTML page for 5xx, else `{"retry_after":60}`. */
    @Volatile var outage = 0

    init { reset() }

    @Synchronized fun start() {
        if (server != null) return
        val cert = HeldCertificate.Builder()
            .commonName(PANEL)
            .addSubjectAlternativeName(PANEL)
            .addSubjectAlternativeName(UPDATES)
            .addSubjectAlternativeName("localhost")
            .build()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("standin", cert.certificate) }
        val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val tls = HandshakeCertificates.Builder().heldCertificate(cert).build()
        server = MockWebServer().apply {
            useHttps(tls.sslSocketFactory(), false)
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = synchronized(this@PanelServer) { answer(request) }
            }
            start(InetAddress.getByName("127.0.0.1"), PORT)
        }
    }

    @Synchronized fun reset() {
        accounts.clear(); tokens.clear(); outbox.clear(); log.clear()
        emailVerify = false
        // Unlike real nodes, both point at loopback ports that were bound and released when the
        // object loaded, and nothing here listens on them.
        nodes = listOf("香港·01" to closedPorts[0], "日本·01" to closedPorts[1])
        singboxServed = true
        entriesJson = null; entriesVersion = 2
        latestCode = 1; latestName = "0.1"; minimumCode = 0; rolloutPercent = 100; halt = false
        notes = "修复若干问题"
        apk = ByteArray(256 * 1024) { (it * 31 % 251).toByte() }
        cutDownloads = 0
        outage = 0
    }

    fun entryPoolJson(version: Int): String =
        """{"version":$version,"entries":[{"name":"local","host":"$PANEL","ip":"127.0.0.1","port":$PORT}]}"""

    @Synchronized fun outboxCode(email: String): String? = outbox[email.lowercase()]

    @Synchronized fun createAccount(email: String, password: String) {
        accounts[email.lowercase()] = Account(password, hex(16))
    }

    /** Tests only: the account gets [planId] until [days] from now (days <= 0: already expired). */
    @Synchronized fun grantPlan(email: String, planId: Int, planName: String, days: Int) {
        val a = checkNotNull(accounts[email.lowercase()]) { "no account $email" }
        a.planId = planId; a.planName = planName
        a.expiredAt = System.currentTimeMillis() / 1000 + days * 86_400L
    }

    fun apiRequestCount(): Int = log.count { it.startsWith("$PANEL/api/") }

    /** Requests received since reset for [hostPath], e.g. "app.panel.example/entries.json". */
    fun requestCount(hostPath: String): Int = log.count { it == hostPath }

    private fun answer(req: RecordedRequest): MockResponse {
        val host = req.getHeader("Host").orEmpty().substringBefore(':')
        val url = req.requestUrl ?: return fail(400, "bad request")
        val path = url.encodedPath
        log += host + path
        if (host == UPDATES) return when (path) {
            "/app-version.json" -> json(200, manifest())
            "/app.apk" -> apkResponse()
            else -> fail(404, "not found")
        }
        if (host != PANEL) return fail(421, "unknown host $host")
        if (path == "/app.apk") return apkResponse()
        if (path == "/entries.json") return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(entriesJson ?: entryPoolJson(entriesVersion))
        if (outage in 500..599) return MockResponse().setResponseCode(outage).setHeader("Content-Type", "text/html")
            .setBody("<html><body><h1>$outage</h1>upstream unavailable</body></html>")
        if (outage != 0) return json(outage, JSONObject().put("retry_after", 60))
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrElse { JSONObject() }
        return when ("${req.method} $path") {
            "POST /api/v1/passport/auth/login" -> login(body)
            "GET /api/v1/guest/comm/config" -> json(200, JSONObject().put("data", JSONObject()
                .put("is_email_verify", if (emailVerify) 1 else 0).put("is_invite_force", 0)))
            "POST /api/v1/passport/comm/sendEmailVerify" -> sendEmailVerify(body)
            "POST /api/v1/passport/auth/register" -> register(body)
            "POST /api/v1/user/changePassword" -> changePassword(req, body)
            "GET /api/v1/user/getSubscribe" -> getSubscribe(req)
            "GET /api/v1/client/subscribe" -> subscribe(req, url.queryParameter("token"))
            else -> fail(404, "not found")
        }
    }

    private fun apkResponse() = MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
        .setBody(Buffer().write(apk))
        .apply { if (cutDownloads > 0) { cutDownloads--; socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY } }

    private fun login(b: JSONObject): MockResponse {
        val email = b.optString("email").lowercase()
        val a = accounts[email]
        if (a == null || a.password != b.optString("password")) return fail(400, "邮箱或密码错误")
        val token = hex(20).also { tokens[it] = email }
        return json(200, JSONObject().put("data", JSONObject().put("token", a.subToken).put("auth_data", token)))
    }

    private fun sendEmailVerify(b: JSONObject): MockResponse {
        val email = b.optString("email").lowercase()
        invalid(email, null)?.let { return it }
        // A real panel mails this six-digit code (100000 to 999999). Here it only lands in outbox,
        // where tests read it through outboxCode.
        outbox[email] = (100_000 + random.nextInt(900_000)).toString()
        return json(200, JSONObject().put("status", "success").put("data", true))
    }

    /** Registers without signing in: success carries no auth_data, so the app logs in next. */
    private fun register(b: JSONObject): MockResponse {
        val email = b.optString("email").lowercase()
        val password = b.optString("password")
        invalid(email, password)?.let { return it }
        if (emailVerify && (outbox[email] == null || outbox[email] != b.optString("email_code"))) return fail(400, "邮箱验证码有误")
        if (email in accounts) return fail(400, "邮箱已在系统中存在")
        createAccount(email, password)
        outbox.remove(email)
        return json(200, JSONObject().put("status", "success").put("data", true))
    }

    private fun changePassword(req: RecordedRequest, b: JSONObject): MockResponse {
        val a = account(req) ?: return fail(403, "未登录或登陆已过期")
        if (a.password != b.optString("old_password")) return fail(400, "旧密码有误")
        invalid(null, b.optString("new_password"))?.let { return it }
        a.password = b.optString("new_password")
        return json(200, JSONObject().put("status", "success").put("data", true))
    }

    private fun getSubscribe(req: RecordedRequest): MockResponse {
        val a = account(req) ?: return fail(403, "未登录或登陆已过期")
        val data = JSONObject()
            .put("email", token(req)?.let { tokens[it] })
            .put("subscribe_url", "https://$PANEL/api/v1/client/subscribe?token=${a.subToken}")
        if (a.planId > 0) {
            // Limits come from the plan id, not from stored plan settings. For example, plan 2
            // gives device_limit 3 and transfer_enable 200 GiB (2 × 100 × 2^30 bytes), and upload
            // always reads 0.
            val limit = a.planId + 1
            data.put("plan_id", a.planId).put("expired_at", a.expiredAt)
                .put("u", 0).put("d", a.download).put("transfer_enable", a.planId * 100L * (1L shl 30))
                .put("device_limit", limit)
                .put("plan", JSONObject().put("id", a.planId).put("name", a.planName).put("device_limit", limit))
        }
        return json(200, JSONObject().put("data", data))
    }

    /** The subscription: sing-box JSON for the sing-box agent, base64 vless:// share links for any other. */
    private fun subscribe(req: RecordedRequest, token: String?): MockResponse {
        val a = accounts.values.firstOrNull { it.subToken == token } ?: return fail(403, "订阅令牌无效")
        if (a.planId <= 0 || a.expiredAt <= System.currentTimeMillis() / 1000) return fail(403, "套餐未订阅或已过期")
        val uuid = UUID.nameUUIDFromBytes(a.subToken.toByteArray()).toString()
        val text = if (req.getHeader("User-Agent").orEmpty().startsWith("sing-box")) {
            if (!singboxServed) return fail(404, "not found")
            singboxConfig(uuid)
        } else {
            Base64.getEncoder().encodeToString(nodes.joinToString("\n") { (name, port) ->
                val sid = sid(name)
                "vless://$uuid@127.0.0.1:$port?encryption=none&flow=xtls-rprx-vision&security=reality" +
                    "&pbk=$realityKey&sid=$sid&sni=$PANEL&fp=chrome&type=tcp#" +
                    URLEncoder.encode(name, "UTF-8").replace("+", "%20")
            }.toByteArray())
        }
        // Download usage counts only the bytes of subscription bodies served, not any proxied
        // traffic.
        a.download += text.toByteArray().size
        return MockResponse().setBody(text)
    }

    private fun singboxConfig(uuid: String): String {
        val outbounds = JSONArray()
        outbounds.put(JSONObject().put("type", "selector").put("tag", "节点选择")
            .put("outbounds", JSONArray(nodes.map { it.first } + "direct")))
        for ((name, port) in nodes) outbounds.put(JSONObject()
            .put("type", "vless").put("tag", name).put("server", "127.0.0.1").put("server_port", port)
            .put("uuid", uuid).put("flow", "xtls-rprx-vision")
            .put("tls", JSONObject().put("enabled", true).put("server_name", PANEL)
                .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                .put("reality", JSONObject().put("enabled", true).put("public_key", realityKey).put("short_id", sid(name)))))
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        return JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put("outbounds", outbounds)
            .put("route", JSONObject().put("final", "节点选择"))
            .toString()
    }

    private fun manifest() = JSONObject()
        .put("latest_version", JSONObject().put("version_code", latestCode).put("version_name", latestName))
        .put("minimum_version_code", minimumCode)
        .put("update_url", "https://$UPDATES/app.apk")
        .put("apk_sha256", MessageDigest.getInstance("SHA-256").digest(apk).hex())
        .put("notes", notes)
        .put("rollout_percent", rolloutPercent)
        .put("halt", halt)

    /** Validation the way the panel's form checks answer: 422 with a summary `message` and per-field `errors`. */
    private fun invalid(email: String?, password: String?): MockResponse? {
        val errors = JSONObject()
        if (email != null && !Regex("^[^@\\s]+@[^@\\s]+$").matches(email)) errors.put("email", JSONArray().put("邮箱格式不正确"))
        if (password != null && password.length < 8) errors.put("password", JSONArray().put("密码必须大于8个字符"))
        if (errors.length() == 0) return null
        return json(422, JSONObject().put("message", "提交的数据无效").put("errors", errors))
    }

    private fun token(req: RecordedRequest) = req.getHeader("Authorization")?.removePrefix("Bearer ")
    private fun account(req: RecordedRequest) = token(req)?.let { tokens[it] }?.let { accounts[it] }
    private fun sid(name: String) = MessageDigest.getInstance("SHA-256").digest(name.toByteArray()).copyOf(4).hex()
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).hex()
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    private fun fail(code: Int, message: String) = json(code, JSONObject().put("message", message))
    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
