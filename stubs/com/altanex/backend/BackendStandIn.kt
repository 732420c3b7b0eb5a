/*
 * Stand-in for the app's backend (AltaNex's server, which can't be had here): a small HTTP server
 * on loopback (also HTTPS when the build names a port) that keeps accounts, sessions, device credentials, media, posts, tasks and orders in
 * memory and answers the app's ServerSession calls from that state. This file holds the server,
 * the routing (cookies, CSRF, device credentials, PATCH override) and the JSON helpers; the
 * endpoints live in the *Routes.kt files, the state in Store.kt.
 */
package com.altanex.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The backend stand-in. `start()` binds 127.0.0.1 on [port] (0 picks a free one) over HTTP and,
 * when the system property `altanex.backend.https.port` names a port (the build's
 * `backend.https.port`), on that port over HTTPS too, with the JVM's default key store
 * (`javax.net.ssl.keyStore`, the key pair the build makes with keytool). [url] is then
 * `https://127.0.0.1:HTTPS_PORT`, else `http://127.0.0.1:PORT`. [store] holds all state; tests
 * read it through the hooks below.
 */
class BackendStandIn(private val port: Int = 0, private val echo: Boolean = false) {
    val store = Store(this)
    private val lines = mutableListOf<String>()
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var https: HttpsServer? = null
    private val httpsPort = System.getProperty("altanex.backend.https.port")?.toIntOrNull()
    private var executor: ExecutorService? = null

    /** Everything the stand-in logged (requests, SMS codes, task changes), oldest first. */
    val log: List<String> get() = synchronized(lines) { lines.toList() }

    val url: String get() = https?.let { "https://127.0.0.1:${it.address.port}" } ?: httpUrl

    private val httpUrl: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    init {
        authRoutes()
        contentRoutes()
        creationRoutes()
        paymentRoutes()
        supportRoutes()
        store.seed()
    }

    fun start(): BackendStandIn {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server = serve(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))
        https = httpsPort?.let { p ->
            serve(HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0).apply {
                httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            })
        }
        log("Backend stand-in listening on $httpUrl" + (https?.let { " and $url" } ?: ""))
        return this
    }

    private fun <T : HttpServer> serve(server: T): T = server.apply {
        executor = this@BackendStandIn.executor
        createContext("/") { exchange -> handle(exchange) }
        start()
    }

    fun stop() {
        server?.stop(0)
        https?.stop(0)
        executor?.shutdownNow()
        server = null
        https = null
    }

    fun log(line: String) {
        synchronized(lines) { lines += line }
        if (echo) println(line)
    }

    // ---------------------------------------------------------------- hooks for tests

    /** The last SMS code sent to phone (any purpose), or null. */
    fun lastSmsCode(phone: String): String? = synchronized(store) { store.sms.values.filter { it.phone == phone }.maxByOrNull { it.sentAt }?.code }

    /** The answer (piece x) of the last puzzle issued for phone, or null. */
    fun lastCaptchaAnswer(phone: String): Int? = synchronized(store) { store.captchas.values.filter { it.phone == phone }.maxByOrNull { it.issuedAt }?.x }

    /** Moves the stand-in's clock forward (expiries, cooldowns, task progress). */
    fun advanceClock(millis: Long) = synchronized(store) { store.clockOffset += millis }

    /** The account bound to phone, as its profile JSON, or null. */
    fun account(phone: String): JsonObject? = synchronized(store) { store.accounts.values.firstOrNull { it.phone == phone }?.let(store::profile) }

    /** Marks an order paid: test-only, not reachable over HTTP. */
    fun markOrderPaidForTest(orderId: String) = synchronized(store) { store.markOrderPaid(orderId) }

    // ---------------------------------------------------------------- routing

    internal enum class Auth { PUBLIC, OPTIONAL, ACCOUNT }

    internal class Route(
        val method: String,
        val segments: List<String>,
        val auth: Auth,
        val csrf: Boolean,
        val locked: Boolean,
        val handler: (Call) -> Any?,
    )

    /**
     * Registers a handler for method and a path pattern whose `{name}` segments become
     * [Call.params]. Writes need a CSRF token unless csrf is false; locked handlers run under the
     * store's lock.
     */
    internal fun route(
        method: String,
        pattern: String,
        auth: Auth = Auth.ACCOUNT,
        csrf: Boolean = true,
        locked: Boolean = true,
        handler: (Call) -> Any?,
    ) {
        routes += Route(method, pattern.trim('/').split('/'), auth, csrf, locked, handler)
    }

    private fun handle(exchange: HttpExchange) {
        val call = Call(exchange, this)
        val reply = try {
            dispatch(call)
        } catch (error: HttpError) {
            Reply.json(error.status, obj("error" to error.code, "message" to error.message))
        } catch (error: Exception) {
            log("ERROR ${call.method} ${call.path}: $error")
            Reply.json(500, obj("error" to "INTERNAL", "message" to "服务暂时不可用，请稍后重试"))
        }
        try {
            if (reply !is Reply.Streamed) log("${call.method} ${call.path}${call.rawQuery?.let { "?$it" } ?: ""} -> ${reply.status}")
            reply.send(exchange, call)
        } catch (_: Exception) {
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(call: Call): Reply {
        val parts = call.path.trim('/').split('/')
        val matching = routes.filter { it.segments.size == parts.size }
            .mapNotNull { route ->
                val params = mutableMapOf<String, String>()
                val ok = route.segments.indices.all { i ->
                    val seg = route.segments[i]
                    if (seg.startsWith("{")) { params[seg.trim('{', '}')] = decode(parts[i]); true } else seg == parts[i]
                }
                if (ok) route to params else null
            }
            .sortedByDescending { (route, _) -> route.segments.count { !it.startsWith("{") } }
        if (matching.isEmpty()) throw HttpError(404, "NOT_FOUND", "接口不存在")
        val method = if (call.method == "HEAD") "GET" else call.method
        val (route, params) = matching.firstOrNull { it.first.method == method }
            ?: throw HttpError(405, "METHOD_NOT_ALLOWED", "请求方式不支持")
        call.params = params
        val run = {
            call.account = store.sessionAccount(call.cookie(SESSION_COOKIE))
            if (route.auth == Auth.ACCOUNT && call.account == null) throw HttpError(401, "UNAUTHENTICATED", "登录已过期，请重新登录")
            if (route.csrf && method != "GET") store.checkCsrf(call)
            toReply(route.handler(call))
        }
        return if (route.locked) synchronized(store) { run() } else run()
    }

    private fun toReply(value: Any?): Reply = when (value) {
        is Reply -> value
        null, Unit -> Reply.json(200, JsonObject(emptyMap()))
        else -> Reply.json(200, value.toJson())
    }

    companion object {
        const val SESSION_COOKIE = "anx_session"
        const val CSRF_COOKIE = "anx_csrf"
    }
}

/** Runs the stand-in alone: `BackendStandInKt [port]`; prints its log (SMS codes among it). */
fun main(args: Array<String>) {
    val server = BackendStandIn(args.firstOrNull()?.toIntOrNull() ?: 0, echo = true).start()
    println("AltaNex backend stand-in at ${server.url} (Ctrl+C to stop)")
    Thread.currentThread().join()
}

/** A non-2xx answer: `{"error": code, "message": message}`. */
class HttpError(val status: Int, val code: String, override val message: String) : Exception(message)

internal fun fail(status: Int, code: String, message: String): Nothing = throw HttpError(status, code, message)

internal fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

/** One request: method (PATCH override applied), path, query, cookies, body, matched params. */
internal class Call(val exchange: HttpExchange, val server: BackendStandIn) {
    val method: String = exchange.requestMethod.uppercase().let { m ->
        val override = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase()
        if (m == "POST" && override == "PATCH") "PATCH" else m
    }
    val path: String = exchange.requestURI.rawPath
    val rawQuery: String? = exchange.requestURI.rawQuery
    val query: Map<String, String> = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').let(::decode) to decode(it.substringAfter('=', "")) }
    var params: Map<String, String> = emptyMap()
    var account: Account? = null
    val setCookies = mutableListOf<String>()
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val json: JsonObject by lazy {
        val text = bytes.toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { fail(400, "BAD_JSON", "请求格式无效") }
    }
    val cookies: Map<String, String> by lazy {
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
    }

    fun cookie(name: String): String? = cookies[name]
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun param(name: String): String = params.getValue(name)
    fun me(): Account = account ?: fail(401, "UNAUTHENTICATED", "登录已过期，请重新登录")

    fun setCookie(name: String, value: String, httpOnly: Boolean = true) {
        setCookies += "$name=$value; Path=/" + if (httpOnly) "; HttpOnly" else ""
    }

    fun clearCookie(name: String) {
        setCookies += "$name=; Path=/; Max-Age=0"
    }

    // Body readers: a missing or wrong-typed field reads as null.
    fun str(name: String): String? = json.str(name)
    fun need(name: String, message: String = "缺少参数：$name"): String = str(name)?.takeIf { it.isNotBlank() } ?: fail(400, "INVALID_ARGUMENT", message)
    fun long(name: String): Long? = json.long(name)
    fun bool(name: String): Boolean? = json.bool(name)
}

/** An answer to send. */
internal sealed class Reply(val status: Int) {
    abstract fun send(exchange: HttpExchange, call: Call)

    class Bytes(status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) : Reply(status) {
        override fun send(exchange: HttpExchange, call: Call) {
            val h = exchange.responseHeaders
            h.add("Content-Type", type)
            headers.forEach { (k, v) -> h.add(k, v) }
            call.setCookies.forEach { h.add("Set-Cookie", it) }
            val head = exchange.requestMethod.equals("HEAD", true)
            if (head || body.isEmpty()) {
                if (head) h.add("Content-Length", body.size.toString())
                exchange.sendResponseHeaders(status, -1)
            } else {
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
    }

    /** A long-lived answer written by writer (event streams). */
    class Streamed(val type: String, val writer: (java.io.OutputStream) -> Unit) : Reply(200) {
        override fun send(exchange: HttpExchange, call: Call) {
            exchange.responseHeaders.add("Content-Type", type)
            exchange.responseHeaders.add("Cache-Control", "no-cache")
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use(writer)
        }
    }

    companion object {
        fun json(status: Int, value: JsonElement): Reply =
            Bytes(status, "application/json; charset=utf-8", value.toString().toByteArray(Charsets.UTF_8))
    }
}

// ---------------------------------------------------------------- JSON helpers

/** Converts Kotlin values (null, String, Number, Boolean, List, Map, JsonElement) to JSON. */
internal fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    is Array<*> -> JsonArray(map { it.toJson() })
    else -> JsonPrimitive(toString())
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to v.toJson() })

internal fun arr(items: List<Any?>): JsonArray = JsonArray(items.map { it.toJson() })

internal fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.long(name: String): Long? = (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
internal fun JsonObject.bool(name: String): Boolean? = (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
internal fun JsonObject.objOrNull(name: String): JsonObject? = this[name] as? JsonObject
internal fun JsonObject.arrOrNull(name: String): JsonArray? = this[name] as? JsonArray
internal fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

/**
 * One page of rows for the app's paged lists: pages count from 1 (`page`, `size` in the query);
 * without a page parameter every row is returned.
 */
internal fun Call.pageOf(rows: List<Any?>, defaultSize: Int = 50): List<Any?> {
    val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: return rows
    val size = query["size"]?.toIntOrNull()?.coerceIn(1, 100) ?: defaultSize
    return rows.drop((page - 1) * size).take(size)
}
