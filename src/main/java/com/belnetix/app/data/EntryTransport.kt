/*
 * Routes panel API calls and file downloads over a list of entry lines, each of which either fixes
 * the panel host to an IP or resolves it through system DNS. Both execute and downloadTo try the
 * sticky line first, then race every line in the pool at once, then fall back to the panel host on
 * system DNS. The sticky line, the pool and its version are shared volatile state that these paths
 * and the background pool sync update. After any successful contact, onContactSuccess starts one
 * background fetch of the entry list, which may replace the pool and cache it. Call init first so
 * a cached pool is restored and later pools can be saved.
 */
package com.belnetix.app.data

import android.content.Context
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 面板 API 与下载的入口线路层：业务方只给出指向 [PANEL_HOST] 的 URL，这里负责选线。
 *
 *  1. **优先用上次连通的线路**（sticky）
 *  2. **失败则对入口清单里的全部线路并发竞速**，取最先成功者
 *  3. **清单全部失败 -> 主域名 + 系统 DNS**
 *
 * 任一线路连通后，会在后台经该线路拉取一次 [SYNC_PATH]；版本高于当前清单时替换内存中的清单并写入本地缓存，
 * 下次进程启动时由 [init] 恢复。硬编码的 [BOOTSTRAP] 是没有缓存时使用的出厂清单。
 *
 * 切换线路只替换 host/port，原 path+query 原样沿用。
 */
object EntryTransport {

    /** 面板域名：作为各线路的 SNI 与 Host，也是主域直连兜底的 host */
    const val PANEL_HOST = "app.panel.example"

    /**
     * Media type for request bodies in doCall; only attached when a body is passed.
     */
    private val JSON_MEDIA = "application/json".toMediaType()
    /**
     * 入口线路。[host] 作为 SNI/Host；[ip] 非空时把 [host] 钉死解析到该 IP，否则走系统 DNS；[port] 为目标端口。
     */
    data class Entry(val name: String, val host: String, val ip: String?, val port: Int)

    /** 出厂内置入口清单，本地没有更高版本的缓存清单时使用 */
    private val BOOTSTRAP = listOf(
        Entry("hk", PANEL_HOST, "203.0.113.10", 443),
        Entry("la", PANEL_HOST, "203.0.113.20", 443),
        Entry("jp", PANEL_HOST, "203.0.113.30", 8443),
    )

    /** 主域+系统 DNS 兜底线路（终极直连） */
    private val PLAIN_DNS = Entry("dns", PANEL_HOST, null, 443)
    /**
     * A cached pool is loaded at init only if its version is above this, and a fetched pool must
     * beat the current poolVersion.
     */
    private const val BOOTSTRAP_VERSION = 1
    /**
     * Kept short so a dead line fails quickly and the race or fallback can move on.
     */
    private const val CONNECT_TIMEOUT_SEC = 5L
    private const val READ_TIMEOUT_SEC = 15L
    /** 下载 client 的读超时（秒） */
    private const val DOWNLOAD_READ_TIMEOUT_SEC = 60L
    private const val WRITE_TIMEOUT_SEC = 15L
    /**
     * parsePool rejects any entry list that is empty or longer than this.
     */
    private const val MAX_POOL_ENTRIES = 16
    private const val SYNC_PATH = "entries.json"
    /**
     * SharedPreferences file holding the last accepted pool JSON and its version.
     */
    private const val PREFS_NAME = "dianlian_entry_pool"
    private const val KEY_POOL_JSON = "pool_json"
    private const val KEY_POOL_VERSION = "pool_version"

    /**
     * Set once by init; while null, loadCachedPool does nothing and persistPool only updates
     * memory.
     */
    @Volatile private var appContext: Context? = null

    /** 生效入口清单。初始等于 BOOTSTRAP */
    @Volatile private var pool: List<Entry> = BOOTSTRAP
    /** 上次连通的线路(null = 待发现)，主域直连成功时为 PLAIN_DNS */
    @Volatile private var sticky: Entry? = null

    /** 当前清单版本，init 时可从缓存恢复；只有版本更高的清单才会替换 */
    @Volatile private var poolVersion = BOOTSTRAP_VERSION

    /** 每条线路一个 client, 各管各的连接池 */
    private val clients = ConcurrentHashMap<Entry, OkHttpClient>()

    /** 主域+系统 DNS，懒建 */
    private val plainClient: OkHttpClient by lazy { buildClient(PLAIN_DNS) }

    /** 后台拉取入口清单用的协程作用域 */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 每进程只认第一份可用入口清单 */
    @Volatile private var syncedThisRun = false
    /**
     * Set while a pool fetch runs, so at most one fetch is active; syncedThisRun stops new ones
     * once a valid list was read.
     */
    private val syncInFlight = AtomicBoolean(false)


    /** 启动早期调一次：恢复入口清单缓存 */
    fun init(context: Context) {
        // Repeated calls are ignored, so the cache is loaded at most once per process.
        if (appContext != null) return
        appContext = context.applicationContext
        loadCachedPool()
    }


    /** 执行一次 API 请求并返回`(httpCode, respBody)`。抛出 [ApiException] */
    suspend fun execute(method: String, url: String, body: String?, ua: String, authData: String?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // A URL that fails to parse or names another host skips line selection and goes
            // straight to the plain client.
            val base = url.toHttpUrlOrNull()
            if (base == null || base.host != PANEL_HOST) {
                // 非面板域名或地址无效：直连原始 URL
                try {
                    // A null base throws TransportFailure inside the try, so an invalid address
                    // surfaces as ApiException with that message.
                    return@withContext doCall(plainClient, base ?: throw TransportFailure("地址无效"), method, body, ua, authData, null)
                } catch (e: TransportFailure) {
                    throw ApiException("网络连接失败：" + (e.message ?: "请检查网络后重试"))
                }
            }
            // sticky -> 竞速 -> 主域系统 DNS
            sticky?.let {
                // Any HTTP response counts as success here; only an IOException from doCall moves
                // on to the race.
                try {
                    val result = doCall(clientFor(it), entryUrl(it, base), method, body, ua, authData, null)
                    onContactSuccess(it)
                    return@withContext result
                } catch (e: TransportFailure) {
                    // Cleared only if still the same line, so a sticky set meanwhile by another
                    // request is kept.
                    if (sticky == it) sticky = null
                }
            }
            try {
                // Passes the pool as read at this moment; a pool replaced during the race does not
                // affect it.
                val (winner, result) = race(base, pool, method, body, ua, authData)
                sticky = winner
                onContactSuccess(winner)
                return@withContext result
            } catch (_: AllEntriesFailed) {} // 全部线路都失败，向下继续
            try {
                val result = doCall(plainClient, base, method, body, ua, authData, null)
                // Recording PLAIN_DNS as sticky makes later requests try system DNS first.
                sticky = PLAIN_DNS
                onContactSuccess(PLAIN_DNS)
                result
            } catch (e: TransportFailure) {
                throw ApiException("网络连接失败：" + (e.message ?: "所有线路均无法连接，请稍后重试"))
            }
        }

    /** 全部线路都失败 */
    private class AllEntriesFailed(val lastError: Throwable?) : Exception()

    /** 全部线路并发竞速，首个 HTTP 响应胜出(不论状态码)，其余 call 即取消 */
    private suspend fun race(
        base: HttpUrl,
        entries: List<Entry>,
        method: String,
        body: String?,
        ua: String,
        authData: String?
    ): Pair<Entry, Pair<Int, String>> = coroutineScope {
        /**
         * Synchronized because each racing coroutine adds and removes its own call from another IO
         * thread.
         */
        val calls = Collections.synchronizedList(ArrayList<Call>())
        /**
         * Capacity equals the number of senders, so each trySend finds room and no result is
         * dropped.
         */
        val results = Channel<Pair<Entry, Result<Pair<Int, String>>>>(entries.size)
        entries.forEach { entry ->
            launch(Dispatchers.IO) {
                val r = runCatching { doCall(clientFor(entry), entryUrl(entry, base), method, body, ua, authData, calls) }
                results.trySend(entry to r)
            }
        }
        var winner: Pair<Entry, Pair<Int, String>>? = null
        var lastError: Throwable? = null
        var received = 0
        /**
         * Stops at the first success or after every line reported. Example with three lines: first
         * fails, second succeeds, so received is 2 and the third call is cancelled.
         */
        while (received < entries.size && winner == null) {
            val (entry, r) = results.receive()
            received++
            r.onSuccess { winner = entry to it }
            // Keeps the first error seen, not the last, despite the field name in
            // AllEntriesFailed.
            if (r.isFailure && lastError == null) lastError = r.exceptionOrNull()
        }
        /**
         * Cancelled losers fail with IOException, caught by runCatching; coroutineScope still
         * waits for every launched child before returning.
         */
        calls.forEach { runCatching { it.cancel() } }
        winner ?: throw AllEntriesFailed(lastError)
    }

    /**
     * 单次请求，返回 (HTTP 状态码, 响应文本)；IO 失败转为 [TransportFailure]
     *
     * @param calls 非空则登记进去（竞速时），成败都自动移除
     */
    private fun doCall(client: OkHttpClient, url: HttpUrl, method: String, body: String?, ua: String, authData: String?, calls: MutableList<Call>?): Pair<Int, String> {
        val rb = Request.Builder().url(url).header("User-Agent", ua).header("Accept", "application/json")
        authData?.let {
            // Adds the scheme only when missing: "abc" becomes "Bearer abc", "Bearer abc" stays as
            // is.
            val token = if (it.startsWith("Bearer ")) it else "Bearer $it"
            rb.header("Authorization", token)
        }
        if (body != null) rb.header("Content-Type", "application/json")
        rb.method(method, body?.toRequestBody(JSON_MEDIA))
        val call = client.newCall(rb.build())
        // Registered before execute so the race can cancel it while it is still in flight.
        calls?.add(call)
        return try {
            // Every status code is returned to the caller; the body is read fully into a string
            // and the response closed by use.
            call.execute().use { resp -> resp.code to (resp.body?.string() ?: "") }
        } catch (e: IOException) {
            throw TransportFailure(e.message ?: "连接超时", e)
        } finally {
            // Removed in finally so the cancel loop in race only sees calls still running.
            calls?.remove(call)
        }
    }

    /** 把 base 的 host/port 换成该线路的 */
    private fun entryUrl(entry: Entry, base: HttpUrl): HttpUrl =
        base.newBuilder().host(entry.host).port(entry.port).build()

    /**
     * Entry is a data class, so an equal entry in a newly fetched pool reuses the same client and
     * its connection pool.
     */
    private fun clientFor(entry: Entry) = clients.getOrPut(entry) { buildClient(entry) }

    /**
     * execute uses the default read timeout; download clients pass DOWNLOAD_READ_TIMEOUT_SEC.
     */
    private fun buildClient(entry: Entry, readTimeoutSec: Long = READ_TIMEOUT_SEC): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SEC, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false) // 单线内不重试，失败交给上层换线
        // Without an IP the client keeps OkHttp's default system DNS.
        entry.ip?.let { builder.dns(PinnedDns(entry.host, it)) }
        return builder.build()
    }

    /** 下载专用 client，读超时为 DOWNLOAD_READ_TIMEOUT_SEC */
    private val downloadClients = ConcurrentHashMap<Entry, OkHttpClient>()
    /**
     * Kept apart from clients because each cached client is built with a single read timeout.
     */
    private fun downloadClientFor(entry: Entry) = downloadClients.getOrPut(entry) { buildClient(entry, DOWNLOAD_READ_TIMEOUT_SEC) }
    /** 主域+系统DNS 下载 client, 同 plainClient 但读超时放宽 */
    private val plainDownloadClient: OkHttpClient by lazy { buildClient(PLAIN_DNS, DOWNLOAD_READ_TIMEOUT_SEC) }

    /**
     * 流式下载到 [out]，选线顺序同 execute：sticky -> 并发竞速(只消费胜出者的响应) -> 主域系统 DNS。
     * 返回写入的字节数；失败抛 ApiException
     */
    suspend fun downloadTo(url: String, ua: String, out: OutputStream, onProgress: (Long, Long) -> Unit): Long = withContext(Dispatchers.IO) {
        // Unlike execute, an unparseable URL throws ApiException here directly.
        val base = url.toHttpUrlOrNull() ?: throw ApiException("网络连接失败：地址无效")
        if (base.host != PANEL_HOST) return@withContext try {
            streamBody(openPlain(base, ua), out, onProgress)
        } catch (e: TransportFailure) {
            throw ApiException("网络连接失败：" + (e.message ?: "请检查网络后重试"))
        }
        sticky?.let {
            try {
                // For downloads only a 200 counts as success; other codes make openOn throw and
                // move on to the race.
                val resp = openOn(it, base, ua)
                onContactSuccess(it)
                return@withContext streamBody(resp, out, onProgress)
            } catch (_: TransportFailure) { if (sticky == it) sticky = null }
        }
        // openWinning sets sticky and starts the sync itself, so nothing else is done on this
        // path.
        try { return@withContext streamBody(openWinning(base, ua), out, onProgress) } catch (_: AllEntriesFailed) {}
        try {
            val resp = openPlain(base, ua)
            sticky = PLAIN_DNS
            onContactSuccess(PLAIN_DNS)
            streamBody(resp, out, onProgress)
        } catch (e: TransportFailure) {
            throw ApiException("网络连接失败：" + (e.message ?: "所有线路均无法连接，请稍后重试"))
        }
    }

    /** 在一条线路上打开下载，拿到 200 才算成功，否则关闭响应并抛 [TransportFailure] */
    private fun openOn(entry: Entry, base: HttpUrl, ua: String, calls: MutableList<Call>? = null): Response {
        val call = downloadClientFor(entry).newCall(Request.Builder().url(entryUrl(entry, base)).header("User-Agent", ua).build())
        calls?.add(call)
        return try {
            val resp = call.execute()
            // Closing a non-200 response releases its connection before the failure is raised.
            if (resp.code != 200) {
                resp.close()
                throw TransportFailure("HTTP ${resp.code}")
            }
            resp
        } catch (e: IOException) {
            // The TransportFailure thrown above is also an IOException, so it is rewrapped here
            // with the same message.
            throw TransportFailure(e.message ?: "连接超时", e)
        } finally {
            calls?.remove(call)
        }
    }

    /**
     * Same 200-only rule as openOn, on the plain download client and the original URL; the call is
     * not registered for cancelling.
     */
    private fun openPlain(base: HttpUrl, ua: String): Response = try {
        val resp = plainDownloadClient.newCall(Request.Builder().url(base).header("User-Agent", ua).build()).execute()
        if (resp.code != 200) {
            resp.close()
            throw TransportFailure("HTTP ${resp.code}")
        }
        resp
    } catch (e: IOException) {
        throw TransportFailure(e.message ?: "连接超时", e)
    }

    /** 全部线路并发打开下载：首个 200 胜出，其余 call 取消，之后到达的成功响应在后台关闭 */
    private suspend fun openWinning(base: HttpUrl, ua: String): Response = coroutineScope {
        // Taken once so the number of launched coroutines and the receive count stay equal even if
        // persistPool swaps the pool.
        val entries = pool // 快照
        val calls = Collections.synchronizedList(ArrayList<Call>())
        val results = Channel<Pair<Entry, Result<Response>>>(entries.size)
        entries.forEach { entry ->
            launch(Dispatchers.IO) {
                val r = runCatching { openOn(entry, base, ua, calls) }
                results.trySend(entry to r)
            }
        }
        var received = 0
        var winner: Pair<Entry, Response>? = null
        var lastError: Throwable? = null
        while (received < entries.size && winner == null) {
            val (entry, r) = results.receive()
            received++
            r.onSuccess { winner = entry to it }
            if (r.isFailure && lastError == null) lastError = r.exceptionOrNull()
        }
        calls.forEach { runCatching { it.cancel() } }
        // With no winner every line failed; the first error is carried in AllEntriesFailed.
        val (entryW, w) = winner ?: throw AllEntriesFailed(lastError)
        sticky = entryW
        onContactSuccess(entryW)
        // 剩余结果在后台收完，成功的响应逐个关闭
        if (received < entries.size) {
            val tail = entries.size - received
            // Late results are drained off the caller's path; any late 200 response is closed so
            // its connection is not held open.
            syncScope.launch { repeat(tail) { results.receive().second.onSuccess { cold -> cold.close() } } }
        }
        w
    }

    /**
     * The response is closed by use when streaming ends or fails.
     */
    private fun streamBody(resp: Response, out: OutputStream, onProgress: (Long, Long) -> Unit): Long = resp.use { r ->
        val body = r.body ?: throw TransportFailure("empty body")
        // contentLength is -1 when the server gives no length, and onProgress then receives -1 as
        // the total.
        val total = body.contentLength()
        var done = 0L
        body.byteStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                // Part of the file may already be in out, so a failure here is not handed to the
                // next line, which would write the whole file again after it.
                val n = try {
                    input.read(buf)
                } catch (e: IOException) {
                    throw ApiException("网络连接失败：" + (e.message ?: "连接超时"))
                }
                if (n < 0) break
                out.write(buf, 0, n)
                done += n
                onProgress(done, total)
            }
        }
        // Flushes once at the end; the byte count returned is the sum of all chunks written.
        out.flush()
        done
    }

    /** 有线路联通立刻拉清单。每进程只拉一份可用入口清单 */
    private fun onContactSuccess(winner: Entry) {
        // syncedThisRun is checked before the CAS, so once a valid list was read no further fetch
        // starts in this process.
        if (syncedThisRun || !syncInFlight.compareAndSet(false, true)) return
        syncScope.launch {
            // Failures are dropped and syncedThisRun stays false, so the next successful contact
            // tries again.
            try { fetchAndApplyPool(winner) } catch (_: Throwable) {
                // 任何异常都不外传，静默放弃
            }
            // Released after the attempt ends, whether it succeeded or failed.
            syncInFlight.set(false)
        }
    }

    private fun fetchAndApplyPool(via: Entry) {
        // Built fresh rather than from the caller's URL, so only the line's host and port are
        // used.
        val url = HttpUrl.Builder().scheme("https").host(via.host).port(via.port).addPathSegment(SYNC_PATH).build()
        val resp = clientFor(via)
            .newCall(Request.Builder().url(url).header("User-Agent", "PanelClient-Android/0.1").build())
            .execute()
        resp.use {
            if (it.code != 200) return // 非 200 直接放弃
            val text = it.body?.string() ?: return
            val parsed = parsePool(text) ?: return
            // Set for any valid list, even one not newer than the current pool, which ends syncing
            // for this run.
            syncedThisRun = true
            // Example: current version 3 and fetched version 3 keeps the pool; fetched version 4
            // replaces it.
            if (parsed.first > poolVersion) persistPool(parsed.first, text, parsed.second)
        }
    }

    /** 校验入口清单，任一条不合格则整体弃用，返回 null */
    private fun parsePool(rawJson: String): Pair<Int, List<Entry>>? = runCatching {
        val root = JSONObject(rawJson)
        val version = root.optInt("version", -1)
        // A missing or non-positive version rejects the whole list.
        if (version <= 0) return null
        val arr = root.optJSONArray("entries") ?: return null
        if (arr.length() == 0 || arr.length() > MAX_POOL_ENTRIES) return null
        val list = ArrayList<Entry>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: return null
            // optString gives an empty string for a missing host, so a missing host is rejected
            // like a blank one.
            val host = o.optString("host").takeIf { it.isNotBlank() } ?: return null
            val port = o.optInt("port", -1).takeIf { p -> p in 1..65535 } ?: return null
            // A null, missing or blank ip means the entry uses system DNS.
            val ip = if (o.isNull("ip")) null else o.optString("ip").takeIf { s -> s.isNotBlank() }
            if (ip != null) {
                // The address may hold only hex digits, colons and dots, and InetAddress must
                // accept it, or the whole list is dropped.
                if (!ip.matches(Regex("^[0-9a-fA-F:.]+$"))) return null
                if (runCatching { InetAddress.getByName(ip) }.getOrNull() == null) return null
            }
            // A missing name becomes an empty string; names play no part in line selection.
            list.add(Entry(o.optString("name"), host, ip, port))
        }
        version to list
    }.getOrNull()

    private fun loadCachedPool() {
        val ctx = appContext ?: return
        runCatching {
            val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val cached = prefs.getString(KEY_POOL_JSON, null) ?: return
            val parsed = parsePool(cached) ?: return
            // Example: a cached list with version 1 is ignored and BOOTSTRAP stays in use.
            if (parsed.first > BOOTSTRAP_VERSION) {
                pool = parsed.second
                poolVersion = parsed.first
            }
        }
    }

    /**
     * 替换入口清单并清除 sticky，再写入本地缓存。
     */
    private fun persistPool(version: Int, rawJson: String, entries: List<Entry>) {
        // Clearing sticky makes the next request race over the new pool instead of reusing a line
        // from the old one.
        pool = entries; poolVersion = version; sticky = null
        val ctx = appContext ?: return
        runCatching {
            // apply writes in the background; a write failure does not undo the in-memory swap
            // above.
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_POOL_JSON, rawJson).putInt(KEY_POOL_VERSION, version).apply()
        }
    }

    /** Transport IO failure (within-line; the orchestrator moves across lines). */
    class TransportFailure(message: String, cause: Throwable? = null) : IOException(message, cause)

    /**
     * Only lookups of the exact pinned host get the fixed IP; any other hostname goes to system
     * DNS.
     */
    private class PinnedDns(private val host: String, private val ip: String) : Dns {
        override fun lookup(hostname: String): List<InetAddress> =
            if (hostname == host) listOf(InetAddress.getByName(ip)) else Dns.SYSTEM.lookup(hostname)
    }

}
