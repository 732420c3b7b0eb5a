/*
 * The app's one HTTP session with the AltaNex backend. It keeps the developer-chosen backend
 * address, the current Connection (cookies, CSRF token and device credential), the signed-in
 * account's profile and the server capabilities as Compose state, and bumps readCacheEpoch on every
 * change of address or account so screens can drop reads made for another owner. Every call goes
 * through ServerUrlPolicy and HttpURLConnection; a non-2xx answer throws ServerHttpException. A 401
 * on a connection holding a device credential recovers the session once (recover) and replays the
 * call; without a credential the login is expired. A 403 naming an invalid CSRF token reloads the
 * token once and replays the call. The session cookies and the device credential are saved per
 * address in SharedPreferences, so restoreSession can sign back in after a restart.
 */
package com.altanex.comic.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.altanex.comic.BuildConfig
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.screens.ServerApi
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ServerSession private constructor(private val context: Context) {
    /**
     * One backend address with its own cookie jar, CSRF token and device credential. A login or an
     * expiry replaces the session's Connection, so work started on an older one fails checkCurrent.
     */
    class Connection(
        val url: String,
        credential: DeviceSessionCredential?,
        val oneClick: Boolean = false,
    ) {
        @Volatile var credential: DeviceSessionCredential? = credential
        val cookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)
        @Volatile var csrf: String = ""
        @Volatile var csrfHeader: String = DEFAULT_CSRF_HEADER

        /** Elapsed-realtime of the last recovery; read and written under stateLock. */
        var recoveredAt: Long = 0L

        /** The credential still has to be registered with the server (one-click candidate). */
        @Volatile var registrationPending: Boolean = false
        @Volatile var registrationRetried: Boolean = false
        @Volatile var registrationInBackground: Boolean = false
    }

    /** Guards connection swaps and every commit that must match the current connection. */
    val stateLock = Any()

    /** Serialises session preparation and recovery; never held across ordinary requests. */
    val mutex = Mutex()

    /** At most two result downloads run at once. */
    val downloadPermits = Semaphore(2)

    /** Serialises reviewed uploads, so one cache key is never uploaded twice at once. */
    val safetyUploadMutex = Mutex()

    val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The normalised backend origin, or blank when no backend is set (offline demo). */
    @set:JvmName("storeBaseUrl")
    var baseUrl by mutableStateOf("")
        private set

    val base: String get() = baseUrl

    /** The backend origin for media loaders outside the session, null when none is set. */
    val serverUrl: String? get() = baseUrl.ifBlank { null }

    /**
     * The Cookie header value a media loader outside the session sends with media requests, or
     * null when signed out.
     */
    val token: String?
        get() {
            val c = connection ?: return null
            if (!loggedIn) return null
            val uri = ServerUrlPolicy.apiUri(c.url, "/api/client/media", BuildConfig.DEBUG)
            return c.cookies.get(uri, emptyMap())["Cookie"]?.joinToString("; ")?.ifBlank { null }
        }

    val enabled: Boolean get() = baseUrl.isNotBlank()

    /** The signed-in account's profile as the server sent it, or null when signed out. */
    var profile by mutableStateOf<JSONObject?>(null)
        private set

    val loggedIn: Boolean get() = profile != null

    /** The signed-in account id, blank when signed out. */
    val realAccount: String get() = profile?.optString("id").orEmpty()

    /** The displayed user number: user_no offset by 10000, blank when none is assigned. */
    val uid: String get() = profile?.optLong("user_no")?.takeIf { it > 0L }?.plus(10_000L)?.toString().orEmpty()

    /** Bumped on every change of address, account or login, so cached reads can be told apart. */
    var readCacheEpoch by mutableStateOf(0L)
        private set

    /** Last capabilities object from /api/integrations/capabilities (empty until loaded). */
    var capabilities by mutableStateOf(JSONObject())
        private set

    var hasSavedSession by mutableStateOf(false)
        private set

    var restoringSession by mutableStateOf(false)
        private set

    /** A notice that login data could not be saved on the device; blank when none. */
    var persistenceMessage by mutableStateOf("")
        private set

    /** The login that may still show its welcome grant; consumed once. */
    var welcomeGrantLogin by mutableStateOf<LoginWelcomeGrant?>(null)
        private set

    @Volatile var connection: Connection? = null
        private set

    @Volatile private var capabilitiesAt = 0L
    @Volatile private var capabilitiesOwner: Connection? = null
    private var homeDisplayVersion = -1L

    init {
        val saved = prefs.getString(KEY_BASE_URL, null) ?: BuildConfig.API_BASE_URL
        baseUrl = runCatching { ServerUrlPolicy.initialUrl(saved, BuildConfig.API_BASE_URL, BuildConfig.DEBUG) }.getOrDefault("")
        connection = if (baseUrl.isBlank()) null else restoredConnection(baseUrl)
    }

    /**
     * Changes to the id of the current login environment whenever the address, account, epoch or
     * connection changes.
     */
    val credentialIdentity: String
        get() = "$baseUrl|$realAccount|$readCacheEpoch|${connection?.let { System.identityHashCode(it) } ?: 0}"

    // ---------------------------------------------------------------- address

    /**
     * Stores the backend address from the developer dialog. An address ServerUrlPolicy refuses
     * leaves the stored one unchanged, which the dialog then reads back.
     */
    fun setBaseUrl(value: String) {
        runCatching { configure(value) }
    }

    /**
     * Validates and stores the backend address; throws IllegalArgumentException with the policy's
     * message when it is refused. A new address signs out locally and starts a new epoch.
     */
    fun configure(value: String) {
        val next = ServerUrlPolicy.configuredUrl(value, BuildConfig.API_BASE_URL, BuildConfig.DEBUG)
        if (next == baseUrl) return
        if (!prefs.edit().putString(KEY_BASE_URL, next).commit()) {
            persistenceMessage = "后台地址未能保存到本机，重启后将恢复原地址"
        }
        synchronized(stateLock) {
            baseUrl = next
            connection = if (next.isBlank()) null else restoredConnection(next)
            profile = null
            capabilities = JSONObject()
            capabilitiesOwner = null
            homeDisplayVersion = -1L
            welcomeGrantLogin = null
            readCacheEpoch += 1
        }
    }

    // ---------------------------------------------------------------- connection state

    /** Throws IllegalStateException unless c is still the session's connection. */
    fun checkCurrent(c: Connection) {
        check(connection === c) { "连接或登录状态已改变" }
    }

    /**
     * Runs block under stateLock only while c is still current, so a result is never stored for
     * a connection that was replaced meanwhile.
     */
    fun <T> commit(c: Connection, block: () -> T): T = synchronized(stateLock) {
        checkCurrent(c)
        block()
    }

    /**
     * Ends the login held by c: saved cookies and credential are removed, the profile is cleared
     * and an anonymous connection replaces c. Does nothing when c was already replaced.
     */
    fun expire(c: Connection) {
        synchronized(stateLock) {
            if (connection !== c) return
            val hadLogin = profile != null || hasSavedSession || c.credential != null
            if (!hadLogin) return
            clearSaved(c.url)
            connection = Connection(c.url, null)
            profile = null
            welcomeGrantLogin = null
            readCacheEpoch += 1
        }
    }

    /**
     * Signs out on this device only, without a server call (the server has already ended the
     * account's session, e.g. after deactivation or a phone change).
     */
    fun clearIdentity() {
        synchronized(stateLock) {
            val url = baseUrl
            if (url.isNotBlank()) clearSaved(url)
            connection = if (url.isBlank()) null else Connection(url, null)
            profile = null
            welcomeGrantLogin = null
            readCacheEpoch += 1
        }
    }

    /**
     * Gets a new session cookie for c with its device credential. Must run under [mutex]. A 4xx
     * answer means the credential is gone, so the login expires; the error is rethrown.
     */
    suspend fun recover(c: Connection) {
        checkCurrent(c)
        val credential = c.credential ?: run {
            expire(c)
            throw ServerHttpException(401, "登录已过期，请重新登录")
        }
        if (c.registrationPending) prepareSession(c)
        c.cookies.cookieStore.removeAll()
        c.csrf = ""
        try {
            raw(c, "/api/auth/device-session/recover", "POST", null, credential = credential)
        } catch (error: ServerHttpException) {
            if (error.status in 400..499) expire(c)
            throw error
        }
        synchronized(stateLock) {
            checkCurrent(c)
            c.recoveredAt = SystemClock.elapsedRealtime()
        }
        persistSession(c)
    }

    /**
     * Finishes a pending one-click credential registration before c is used. Must run under
     * [mutex]. A refused registration drops the candidate; a network failure keeps it for the
     * next call.
     */
    suspend fun prepareSession(c: Connection) {
        checkCurrent(c)
        if (!c.registrationPending) return
        val candidate = c.credential ?: run { c.registrationPending = false; return }
        try {
            if (c.csrf.isEmpty()) loadCsrf(c)
            raw(c, "/api/auth/device-session/register", "POST", registrationBody(candidate))
            c.registrationPending = false
            c.registrationInBackground = false
            persistSession(c)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ServerHttpException) {
            if (error.status in 400..499 && error.status != 401) {
                c.credential = null
                c.registrationPending = false
                c.registrationRetried = true
                persistSession(c)
            }
        } catch (_: IOException) {
            c.registrationRetried = true
        }
    }

    /** Fetches a CSRF token for c's cookie jar. */
    suspend fun loadCsrf(c: Connection, connectTimeout: Int = CONNECT_TIMEOUT, readTimeout: Int = READ_TIMEOUT) {
        val json = JSONObject(raw(c, "/api/auth/csrf", "GET", null, connectTimeout = connectTimeout, readTimeout = readTimeout))
        c.csrfHeader = json.optString("headerName").ifBlank { DEFAULT_CSRF_HEADER }
        c.csrf = json.getString("token")
    }

    /** Loads a CSRF token ahead of a carrier login, so the login POST needs no extra round trip. */
    suspend fun primeCarrierCsrf() {
        val c = requireConnection()
        if (c.csrf.isEmpty()) loadCsrf(c, 3_000, 3_000)
    }

    /**
     * Registers a new device credential for account on c (whose cookies hold the fresh login) and
     * installs it on c.
     */
    suspend fun registerDevice(c: Connection, account: String) {
        val credential = newCredential(account)
        raw(c, "/api/auth/device-session/register", "POST", registrationBody(credential))
        c.credential = credential
        c.registrationPending = false
    }

    /**
     * Makes a credential candidate for account and saves it before it is registered, so a
     * one-click login survives a restart; registration then runs in prepareSession.
     */
    fun persistRegistrationCandidate(c: Connection, account: String): DeviceSessionCredential {
        val credential = newCredential(account)
        val saved = JSONObject(prefs.getString(sessionKey(c.url), null) ?: "{}")
            .put("credential", credential.toJson())
            .put("pending", true)
        if (!prefs.edit().putString(sessionKey(c.url), saved.toString()).commit()) {
            persistenceMessage = "登录信息未能保存到本机，下次打开需要重新登录"
        }
        return credential
    }

    // ---------------------------------------------------------------- HTTP

    /**
     * One HTTP exchange on c without recovery: cookies from c's jar, the CSRF header on writes, the
     * device credential headers when one is given, a JSON body. Returns the body text ("{}" when
     * empty) or throws ServerHttpException for a non-2xx status. replayManagement retries an
     * exchange once after an I/O failure; only idempotent reads set it.
     */
    suspend fun raw(
        c: Connection,
        path: String,
        method: String,
        body: JSONObject?,
        credential: DeviceSessionCredential? = null,
        connectTimeout: Int = CONNECT_TIMEOUT,
        readTimeout: Int = READ_TIMEOUT,
        replayManagement: Boolean = false,
    ): String = withContext(Dispatchers.IO) {
        val uri = ServerUrlPolicy.apiUri(c.url, path, BuildConfig.DEBUG)
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
        var attempt = 0
        while (true) {
            attempt += 1
            try {
                val http = open(c, uri, method, credential, connectTimeout, readTimeout)
                try {
                    if (payload != null) {
                        http.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        http.doOutput = true
                        http.setFixedLengthStreamingMode(payload.size)
                        http.outputStream.use { it.write(payload) }
                    }
                    return@withContext finish(c, uri, http)
                } finally {
                    http.disconnect()
                }
            } catch (error: IOException) {
                if (!replayManagement || attempt > 1) throw error
            }
        }
        @Suppress("UNREACHABLE_CODE")
        error("unreachable")
    }

    /**
     * Sends a request on the current connection and returns the body text. Writes carry the CSRF
     * token; a 401 recovers once with the device credential, an invalid CSRF token is reloaded
     * once, and the call is replayed.
     */
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): String =
        authorized { c ->
            if (method != "GET" && c.csrf.isEmpty()) loadCsrf(c)
            raw(c, path, method, body)
        }

    /** A DELETE whose answer is not needed. */
    suspend fun deleteJson(path: String): String = request(path, "DELETE")

    /** Reads one page of the home feed. */
    suspend fun readHome(path: String): String = request(path)

    fun api(): ServerApi = ServerApi(this)

    /**
     * Prepares the current connection under [mutex], then runs block on it with recovery.
     */
    private suspend fun <T> authorized(block: suspend (Connection) -> T): T {
        val c = mutex.withLock {
            val c = requireConnection()
            prepareSession(c)
            c
        }
        return withRecovery(c) { block(c) }
    }

    /**
     * Runs block, replaying it once after a 401 recovery and once after a CSRF reload.
     */
    private suspend fun <T> withRecovery(c: Connection, block: suspend () -> T): T {
        val recoveredAt = synchronized(stateLock) { c.recoveredAt }
        var recovered = false
        var csrfReloaded = false
        while (true) {
            try {
                return block()
            } catch (error: ServerHttpException) {
                when {
                    error.status == 401 && c.credential != null && !recovered -> {
                        mutex.withLock {
                            checkCurrent(c)
                            // Another caller may have recovered this connection already.
                            if (synchronized(stateLock) { c.recoveredAt } == recoveredAt) recover(c)
                        }
                        recovered = true
                    }
                    error.status == 401 -> {
                        expire(c)
                        throw error
                    }
                    error.status == 403 && error.message == CSRF_MESSAGE && !csrfReloaded -> {
                        checkCurrent(c)
                        loadCsrf(c)
                        csrfReloaded = true
                    }
                    else -> throw error
                }
            }
        }
    }

    private fun requireConnection(): Connection =
        connection ?: throw IllegalStateException("请先填写后台地址")

    private fun open(
        c: Connection,
        uri: URI,
        method: String,
        credential: DeviceSessionCredential?,
        connectTimeout: Int,
        readTimeout: Int,
    ): HttpURLConnection = (uri.toURL().openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        useCaches = false
        this.connectTimeout = connectTimeout
        this.readTimeout = readTimeout
        // HttpURLConnection cannot send PATCH, so it goes out as POST with an override header.
        if (method == "PATCH") {
            requestMethod = "POST"
            setRequestProperty("X-HTTP-Method-Override", "PATCH")
        } else {
            requestMethod = method
        }
        setRequestProperty("Accept", "application/json")
        setRequestProperty("X-Client", "altanex-android")
        for ((name, values) in c.cookies.get(uri, emptyMap())) {
            if (values.isNotEmpty()) setRequestProperty(name, values.joinToString("; "))
        }
        if (method != "GET" && method != "HEAD" && c.csrf.isNotEmpty()) setRequestProperty(c.csrfHeader, c.csrf)
        if (credential != null) {
            setRequestProperty(CREDENTIAL_HEADER, credential.id)
            setRequestProperty(SECRET_HEADER, credential.secret)
        }
    }

    /**
     * Stores the answer's cookies and returns its body, or throws ServerHttpException with the
     * server's message for a non-2xx status.
     */
    private fun finish(c: Connection, uri: URI, http: HttpURLConnection): String {
        val code = http.responseCode
        val headers = http.headerFields
        c.cookies.put(uri, headers)
        val text = (if (code in 200..299) http.inputStream else http.errorStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            .orEmpty()
        if (code !in 200..299) throw httpError(code, text)
        if (headers.keys.any { it != null && it.equals("Set-Cookie", ignoreCase = true) } && connection === c && (profile != null || c.credential != null)) {
            persistSession(c)
        }
        return text.ifBlank { "{}" }
    }

    private fun httpError(code: Int, text: String): ServerHttpException {
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (code == 403 && json?.optString("error") == "CSRF_INVALID") return ServerHttpException(code, CSRF_MESSAGE)
        val message = json?.optString("message")?.takeIf { it.isNotBlank() }
            ?: when (code) {
                401 -> "登录已过期，请重新登录"
                403 -> "没有权限执行此操作"
                404 -> "内容不存在或已删除"
                429 -> "操作过于频繁，请稍后重试"
                else -> "请求失败（$code），请稍后重试"
            }
        return ServerHttpException(code, message)
    }

    // ---------------------------------------------------------------- saved session

    private fun sessionKey(url: String) = "session:$url"

    /** A connection for url with the cookies and credential saved for it. */
    private fun restoredConnection(url: String): Connection {
        val saved = runCatching { JSONObject(prefs.getString(sessionKey(url), null) ?: "{}") }.getOrDefault(JSONObject())
        val connection = Connection(url, DeviceSessionCredential.fromJson(saved.optJSONObject("credential")))
        connection.registrationPending = connection.credential != null && saved.optBoolean("pending")
        val cookieUri = ServerUrlPolicy.apiUri(url, "/api/", BuildConfig.DEBUG)
        val cookies = saved.optJSONArray("cookies") ?: JSONArray()
        for (index in 0 until cookies.length()) {
            val item = cookies.optJSONObject(index) ?: continue
            runCatching {
                HttpCookie(item.getString("name"), item.getString("value")).apply {
                    domain = item.optString("domain").ifBlank { null }
                    path = item.optString("path").ifBlank { "/" }
                    version = 0
                    isHttpOnly = item.optBoolean("httpOnly")
                    secure = item.optBoolean("secure")
                }
            }.getOrNull()?.let { connection.cookies.cookieStore.add(cookieUri, it) }
        }
        hasSavedSession = cookies.length() > 0 || connection.credential != null
        return connection
    }

    /** Saves c's cookies and credential; a failed write sets persistenceMessage. */
    private fun persistSession(c: Connection) {
        val cookies = JSONArray()
        c.cookies.cookieStore.cookies.filter { !it.hasExpired() }.forEach { cookie ->
            cookies.put(
                JSONObject()
                    .put("name", cookie.name)
                    .put("value", cookie.value)
                    .put("domain", cookie.domain.orEmpty())
                    .put("path", cookie.path ?: "/")
                    .put("httpOnly", cookie.isHttpOnly)
                    .put("secure", cookie.secure),
            )
        }
        val saved = JSONObject().put("cookies", cookies).put("pending", c.registrationPending)
        c.credential?.let { saved.put("credential", it.toJson()) }
        synchronized(stateLock) {
            if (connection !== c) return
            if (!prefs.edit().putString(sessionKey(c.url), saved.toString()).commit()) {
                persistenceMessage = "登录信息未能保存到本机，下次打开需要重新登录"
            }
            // A login still loading its profile is not yet a saved session to restore.
            if (profile != null || hasSavedSession) hasSavedSession = cookies.length() > 0 || c.credential != null
        }
    }

    private fun clearSaved(url: String) {
        if (!prefs.edit().remove(sessionKey(url)).commit()) {
            persistenceMessage = "本机登录信息未能清除，请稍后重试"
        }
        hasSavedSession = false
    }

    private fun newCredential(account: String): DeviceSessionCredential {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val secret = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return DeviceSessionCredential(account, UUID.randomUUID().toString(), secret)
    }

    private fun registrationBody(credential: DeviceSessionCredential): JSONObject = JSONObject()
        .put("account", credential.account)
        .put("credentialId", credential.id)
        .put("secret", credential.secret)
        .put("deviceName", Build.MODEL.orEmpty())

    // ---------------------------------------------------------------- profile and restore

    /** Reloads the signed-in account's profile. */
    suspend fun refresh() {
        var owner: Connection? = null
        val json = authorized { c ->
            owner = c
            JSONObject(raw(c, "/api/client/me", "GET", null))
        }
        commit(owner!!) { profile = json }
    }

    /**
     * Signs back in with the saved cookies or device credential. A network failure keeps them for
     * a retry; a refused credential ends the saved login.
     */
    suspend fun restoreSession() {
        if (!enabled || !hasSavedSession) return
        restoringSession = true
        try {
            refresh()
        } finally {
            restoringSession = false
        }
    }

    /**
     * Loads the capabilities. With preferRecent, an answer fetched for this connection in the
     * last minute is reused; refresh and force always fetch.
     */
    suspend fun capabilities(preferRecent: Boolean = false, refresh: Boolean = false, force: Boolean = false): JSONObject {
        val c = requireConnection()
        if (preferRecent && !refresh && !force && capabilitiesOwner === c &&
            SystemClock.elapsedRealtime() - capabilitiesAt < CAPABILITIES_TTL_MS
        ) return capabilities
        return storeCapabilities(c, CapabilitiesFetch(this, c, CONNECT_TIMEOUT, READ_TIMEOUT).run())
    }

    /** Loads the capabilities with short timeouts before the carrier login is offered. */
    suspend fun carrierCapabilities(): JSONObject {
        val c = requireConnection()
        return storeCapabilities(c, CapabilitiesFetch(this, c, 2_000, 3_000).run())
    }

    private fun storeCapabilities(c: Connection, fetched: JSONObject): JSONObject = synchronized(stateLock) {
        checkCurrent(c)
        // A newer pushed home display setting wins over the one in a fetched snapshot.
        if (homeDisplayVersion >= 0 && homeDisplayVersion > fetched.optLong("homeDisplayVersion", -1L)) {
            fetched.put("homeHotPlaysVisible", capabilities.optBoolean("homeHotPlaysVisible"))
            fetched.put("homeDisplayVersion", homeDisplayVersion)
        }
        capabilities = fetched
        capabilitiesOwner = c
        capabilitiesAt = SystemClock.elapsedRealtime()
        fetched
    }

    /** Applies a pushed home display setting unless an equal or newer version was applied. */
    fun applyHomeDisplay(visible: Boolean, version: Long) {
        if (version <= homeDisplayVersion) return
        homeDisplayVersion = version
        capabilities = JSONObject(capabilities.toString())
            .put("homeHotPlaysVisible", visible)
            .put("homeDisplayVersion", version)
    }

    /**
     * Follows the home display event stream for as long as the caller runs, reconnecting after a
     * failure or the end of the stream.
     */
    suspend fun watchHomeDisplaySettings() {
        while (true) {
            val c = connection ?: return
            val received = Ref.BooleanRef()
            try {
                readHomeDisplayEvents(c.url).collect(HomeDisplayCollector(received, this, c))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
            delay(if (received.element) 1_000L else 15_000L)
        }
    }

    /** The WeChat app id for sharing, from the capabilities. */
    fun wechatAppId(): String =
        capabilities.optString("wechatAppId").ifBlank { throw IllegalStateException("微信分享暂未开放") }

    // ---------------------------------------------------------------- sign-in

    /** Asks for an SMS login code after the puzzle for this phone was solved; returns the challenge. */
    suspend fun sendLoginCode(phone: String, puzzle: String, proof: String): String {
        check(phone == puzzle) { "手机号已改变，请重新获取验证码" }
        return sendCode(phone, proof)
    }

    /** Asks for an SMS code for phone; returns the challenge id the code must be sent with. */
    suspend fun sendCode(phone: String, proof: String? = null): String {
        val body = JSONObject().put("phone", phone)
        if (!proof.isNullOrBlank()) body.put("captchaProof", proof)
        return JSONObject(request("/api/auth/sms/send", "POST", body)).getString("challenge")
    }

    suspend fun loginWithPhone(phone: String, code: String, challenge: String) {
        signIn("/api/auth/login", JSONObject().put("phone", phone).put("code", code).put("challenge", challenge), oneClick = false)
    }

    suspend fun login(phone: String, code: String, challenge: String) = loginWithPhone(phone, code, challenge)

    /** Signs in to the server's demo account for phone (only where the server allows it). */
    suspend fun loginDemo(phone: String) {
        signIn("/api/auth/demo-login", JSONObject().put("phone", phone), oneClick = false)
    }

    /** The carrier SDK configuration; prepareOnly asks for the direct (no carrier page) mode. */
    suspend fun oneClickConfig(prepareOnly: Boolean): JSONObject =
        JSONObject(request("/api/auth/one-click/config?mode=${if (prepareOnly) "direct" else "page"}"))

    /** Signs in with a carrier token. */
    suspend fun oneClick(token: String) {
        signIn("/api/auth/one-click/login", JSONObject().put("token", token), oneClick = true)
    }

    suspend fun completeNativeOneClickLogin(token: String) = oneClick(token)

    /** Starts a WeChat login on the server; WeChat must hand the attempt's state back. */
    suspend fun startWeChatLogin(): WeChatLoginAttempt {
        val origin = baseUrl
        val epoch = readCacheEpoch
        val json = JSONObject(request("/api/auth/wechat/start", "POST", JSONObject()))
        val appId = json.optString("appId").ifBlank { capabilities.optString("wechatAppId") }
        return WeChatLoginAttempt(json.getString("flowId"), json.getString("state"), appId, origin, epoch)
    }

    /** Exchanges WeChat's authorisation code for the proof that completes the attempt. */
    suspend fun exchangeWeChatCode(attempt: WeChatLoginAttempt, code: String): WeChatLoginProof {
        val body = JSONObject().put("flowId", attempt.flowId).put("state", attempt.state).put("code", code)
        val json = JSONObject(request("/api/auth/wechat/exchange", "POST", body))
        return WeChatLoginProof(attempt, json.getString("ticket"), json.optBoolean("needsPhoneBinding"))
    }

    /** Asks for an SMS code to bind phone to a WeChat login; returns the challenge. */
    suspend fun sendWeChatBindingCode(proof: WeChatLoginProof, phone: String): String {
        checkWeChatProof(proof)
        val body = JSONObject().put("flowId", proof.attempt.flowId).put("ticket", proof.ticket).put("phone", phone)
        return JSONObject(request("/api/auth/wechat/phone-code", "POST", body)).getString("challenge")
    }

    /** Completes a WeChat login, binding phone with the SMS code when the proof asks for it. */
    suspend fun finishWeChatLogin(proof: WeChatLoginProof, phone: String, code: String, challenge: String) {
        checkWeChatProof(proof)
        val body = JSONObject()
            .put("flowId", proof.attempt.flowId)
            .put("state", proof.attempt.state)
            .put("ticket", proof.ticket)
            .put("phone", phone)
            .put("code", code)
            .put("challenge", challenge)
        signIn("/api/auth/wechat/complete", body, oneClick = false)
    }

    private fun checkWeChatProof(proof: WeChatLoginProof) {
        check(proof.attempt.origin == baseUrl && proof.attempt.epoch == readCacheEpoch) { "登录状态已变化，请重新发起微信登录" }
    }

    /**
     * Posts a login, installs the connection it yields, loads the profile and records the login
     * for the welcome grant.
     */
    private suspend fun signIn(path: String, body: JSONObject, oneClick: Boolean) {
        val source = mutex.withLock { requireConnection() }
        val (installed, _) = completeLoginAuthenticated(source, CONNECT_TIMEOUT, READ_TIMEOUT, path, body, oneClick, source.credential)
        synchronized(stateLock) {
            checkCurrent(source)
            connection = installed
            profile = null
            welcomeGrantLogin = null
            readCacheEpoch += 1
        }
        // The profile comes first, so the app never sees a saved session that is not yet signed
        // in (which it treats as a restore in progress).
        refresh()
        persistSession(installed)
        synchronized(stateLock) {
            checkCurrent(installed)
            welcomeGrantLogin = LoginWelcomeGrant(baseUrl, realAccount, readCacheEpoch)
        }
    }

    fun isCurrentWelcomeGrant(grant: LoginWelcomeGrant): Boolean =
        welcomeGrantLogin == grant && loggedIn && grant.origin == baseUrl &&
            grant.account == realAccount && grant.epoch == readCacheEpoch

    /** Consumes the login's welcome grant once; false when it is stale or already consumed. */
    fun consumeWelcomeGrant(grant: LoginWelcomeGrant): Boolean = synchronized(stateLock) {
        if (!isCurrentWelcomeGrant(grant)) return false
        welcomeGrantLogin = null
        true
    }

    /**
     * Signs out on the server and revokes the device credential. The login on this device ends
     * even when the server cannot be reached; the failure is then rethrown.
     */
    suspend fun logout() {
        val c = connection ?: return clearIdentity()
        val credential = c.credential
        try {
            withRecovery(c) {
                if (c.csrf.isEmpty()) loadCsrf(c)
                raw(c, "/api/auth/logout", "POST", null)
            }
            if (credential != null) raw(c, "/api/auth/device-session/revoke", "POST", null, credential = credential)
        } finally {
            clearIdentity()
        }
    }

    // ---------------------------------------------------------------- account

    /** Saves nickname, bio and privacy with the held version; returns the saved profile. */
    suspend fun saveProfile(body: JSONObject): JSONObject = storeProfile(request("/api/client/me/profile", "PUT", body))

    /** Saves an avatarId or backgroundId against the expected profile version. */
    suspend fun saveProfileImages(body: JSONObject, expectedVersion: Int): JSONObject =
        storeProfile(request("/api/client/me/profile/images", "PUT", JSONObject(body.toString()).put("version", expectedVersion)))

    private fun storeProfile(text: String): JSONObject {
        val saved = JSONObject(text)
        synchronized(stateLock) {
            if (profile != null && saved.optString("id") == realAccount) profile = saved
        }
        return saved
    }

    suspend fun rebindPhone(oldPhone: String, phone: String, code: String, password: String, verifyToken: String) {
        val body = JSONObject()
            .put("oldPhone", oldPhone)
            .put("phone", phone)
            .put("code", code)
            .put("password", password)
            .put("verifyToken", verifyToken)
        storeProfile(request("/api/client/me/phone/rebind", "POST", body))
    }

    /** Deactivates the account; the login on this device then ends. */
    suspend fun deactivateAccount() {
        request("/api/client/me/deactivate", "POST", JSONObject())
        clearIdentity()
    }

    /** Deletes the account; the login on this device then ends. */
    suspend fun deleteAccount(phone: String, code: String, password: String, verifyToken: String) {
        val body = JSONObject()
            .put("phone", phone)
            .put("code", code)
            .put("password", password)
            .put("verifyToken", verifyToken)
        request("/api/client/me/delete", "POST", body)
        clearIdentity()
    }

    /** Checks the code sent to the current phone; returns the token for the next step. */
    suspend fun verifyCurrentPhoneChangeCode(challenge: String, code: String): String =
        JSONObject(request("/api/client/me/phone-change/verify", "POST", JSONObject().put("challenge", challenge).put("code", code)))
            .getString("token")

    /** Binds the new phone with its code and the token from the first step. */
    suspend fun bindNewPhoneChangeCode(token: String, phone: String, challenge: String, code: String) {
        val body = JSONObject().put("token", token).put("phone", phone).put("challenge", challenge).put("code", code)
        storeProfile(request("/api/client/me/phone-change/bind", "POST", body))
    }

    /** Sets a new password with the token from the first step; the answered profile is stored. */
    suspend fun changeCurrentPassword(token: String, password: String) {
        storeProfile(request("/api/client/me/password", "POST", JSONObject().put("token", token).put("password", password)))
    }

    /**
     * Changes a relation: FOLLOW and UNFOLLOW set the FOLLOW relation, UNBLOCK clears BLOCK.
     */
    suspend fun socialMutation(userId: String, relation: String, targetVersion: String?) {
        val (kind, enabled) = when (relation) {
            "FOLLOW" -> "FOLLOW" to true
            "UNFOLLOW" -> "FOLLOW" to false
            "BLOCK" -> "BLOCK" to true
            "UNBLOCK" -> "BLOCK" to false
            else -> throw IllegalArgumentException("未知的关系操作")
        }
        val body = JSONObject().put("enabled", enabled)
        if (targetVersion != null) body.put("targetVersion", targetVersion)
        request("/api/client/relations/${encode(userId)}/$kind", "PUT", body)
    }

    // ---------------------------------------------------------------- creator share

    suspend fun creatorSharing(id: String): JSONObject = JSONObject(request("/api/client/creators/${encode(id)}/sharing"))

    /** Creates a public profile link; the server revokes the earlier ones. */
    suspend fun createCreatorShare(id: String, allowProfileReshare: Boolean, publicLikes: Boolean): JSONObject =
        JSONObject(
            request(
                "/api/client/creators/${encode(id)}/shares",
                "POST",
                JSONObject().put("allowProfileReshare", allowProfileReshare).put("publicLikes", publicLikes),
            ),
        )

    /** Revokes every public profile link. */
    suspend fun revokeCreatorShare(id: String) {
        request("/api/client/creators/${encode(id)}/shares", "DELETE")
    }

    // ---------------------------------------------------------------- uploads and publishing

    /**
     * Uploads the file at uri (at most maxBytes) on c and returns the new media id. The SHA-256
     * the server must find is sent along when known.
     */
    suspend fun uploadMedia(
        context: Context,
        uri: String,
        maxBytes: Int,
        c: Connection,
        expectedSha256: String? = null,
        purpose: String = "REFERENCE",
    ): String {
        checkCurrent(c)
        val fields = linkedMapOf("purpose" to purpose).also { if (expectedSha256 != null) it["sha256"] = expectedSha256 }
        val text = withRecovery(c) {
            if (c.csrf.isEmpty()) loadCsrf(c)
            multipart(c, "/api/client/media", fields, context, uri, maxBytes.toLong())
        }
        val id = JSONObject(text).getString("id")
        check(serverRecordId.matches(id)) { "素材上传结果无效，请重试" }
        return id
    }

    /**
     * Uploads a reference image once per account and content: the id is cached under the file's
     * digest, so the same image is not uploaded again.
     */
    suspend fun uploadReference(context: Context, reference: String): String =
        reviewedUpload(context, LocalAsset(id = -1, uri = reference, title = "参考图"), "reference")

    /** Uploads a reference to the private reference store (not listed in the media library). */
    suspend fun uploadVideoReference(context: Context, reference: String): String {
        val c = mutex.withLock { requireConnection().also { prepareSession(it) } }
        val digest = ExportDigest(context, reference, this, c, MAX_REFERENCE_BYTES).run()
        return uploadMedia(context, reference, MAX_REFERENCE_BYTES, c, digest, purpose = "PRIVATE_REFERENCE")
    }

    /** Uploads a feedback or asset attachment; returns its media id. */
    suspend fun uploadAttachment(context: Context, path: String): String {
        val c = mutex.withLock { requireConnection().also { prepareSession(it) } }
        val digest = ExportDigest(context, path, this, c, MAX_REFERENCE_BYTES).run()
        return uploadMedia(context, path, MAX_REFERENCE_BYTES, c, digest, purpose = "ATTACHMENT")
    }

    private suspend fun reviewedUpload(context: Context, asset: LocalAsset, kind: String): String {
        check(loggedIn) { "请先登录账号" }
        val c = mutex.withLock { requireConnection().also { prepareSession(it) } }
        val digest = ExportDigest(context, asset.uri, this, c, MAX_REFERENCE_BYTES).run()
        return ReviewedAssetIdLookup(this, c, "upload:$kind:${c.url}|$realAccount:$digest", context, asset, digest).run()
    }

    /**
     * Polls the media's moderation state until it is allowed; a rejected state or a wait of about
     * two minutes fails.
     */
    suspend fun awaitMediaModeration(id: String) {
        require(serverRecordId.matches(id)) { "素材编号无效" }
        repeat(MODERATION_POLLS) {
            val state = JSONObject(request("/api/client/media/$id/moderation"))
            if (state.optBoolean("allowed")) return
            val name = state.optString("state")
            if (name.isNotBlank() && name !in setOf("UNSCANNED", "PENDING")) {
                error(state.optString("message").ifBlank { "素材未通过安全审核，请更换后重试" })
            }
            delay(MODERATION_INTERVAL_MS)
        }
        error("素材审核时间较长，请稍后重试")
    }

    /**
     * Publishes a local asset as a post: the file is uploaded once (cached by digest), its review
     * awaited, and the post created with a request key kept per asset and content, so a retry
     * never creates a second post.
     */
    suspend fun publish(
        context: Context,
        asset: LocalAsset,
        title: String,
        description: String,
        identity: ServerPreviewIdentity,
    ): JSONObject {
        check(currentPreviewIdentity(identity)) { "连接或登录状态已改变" }
        val c = mutex.withLock { requireConnection().also { prepareSession(it) } }
        val maxBytes = if (asset.video) MAX_PUBLISH_VIDEO_BYTES else MAX_REFERENCE_BYTES
        val digest = ExportDigest(context, asset.uri, this, c, maxBytes).run()
        val cacheKey = "upload:publish:${identity.diskPartition}:$digest"
        val mediaId = if (asset.video) {
            prefs.getString(cacheKey, null)?.takeIf { serverRecordId.matches(it) }
                ?: uploadMedia(context, asset.uri, maxBytes, c, digest, purpose = "PUBLISH").also { id ->
                    commit(c) {
                        if (!prefs.edit().putString(cacheKey, id).commit()) error("无法保存素材上传记录，请检查存储空间后重试")
                    }
                }
        } else {
            ReviewedAssetIdLookup(this, c, cacheKey, context, asset, digest).run()
        }
        try {
            awaitMediaModeration(mediaId)
        } catch (error: ServerHttpException) {
            // The uploaded file is gone on the server, so the next attempt uploads it again.
            if (error.status == 404 || error.status == 410) ForgetUpload(this, c, cacheKey, mediaId).run()
            throw error
        }
        val requestKey = PublishKeyLookup(this, c, "publish-key:${identity.diskPartition}:${asset.id}:$digest").run()
        val body = JSONObject()
            .put("mediaId", mediaId)
            .put("title", title)
            .put("description", description)
            .put("requestKey", requestKey)
        val created = JSONObject(request("/api/client/posts", "POST", body))
        check(currentPreviewIdentity(identity)) { "连接或登录状态已改变" }
        return created
    }

    /**
     * A multipart/form-data POST of fields plus the file at uri as "file".
     */
    private suspend fun multipart(
        c: Connection,
        path: String,
        fields: Map<String, String>,
        context: Context,
        uri: String,
        maxBytes: Long,
    ): String = withContext(Dispatchers.IO) {
        val target = ServerUrlPolicy.apiUri(c.url, path, BuildConfig.DEBUG)
        val parsed = Uri.parse(uri)
        val name = parsed.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "upload"
        val type = context.contentResolver.getType(parsed)
            ?: URLConnection.guessContentTypeFromName(name)
            ?: "application/octet-stream"
        val boundary = "----altanex${UUID.randomUUID().toString().replace("-", "")}"
        val http = open(c, target, "POST", null, CONNECT_TIMEOUT, UPLOAD_READ_TIMEOUT)
        try {
            http.doOutput = true
            http.setChunkedStreamingMode(65536)
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            http.outputStream.use { output ->
                for ((key, value) in fields) {
                    output.write("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n".toByteArray(Charsets.UTF_8))
                }
                output.write(
                    ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${name.replace("\"", "")}\"\r\n" +
                        "Content-Type: $type\r\n\r\n").toByteArray(Charsets.UTF_8),
                )
                val input = context.contentResolver.openInputStream(parsed) ?: throw IOException("素材无法读取")
                input.use { DownloadIntegrity.copy(it, output, maxBytes, -1L) { checkCurrent(c) } }
                output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            finish(c, target, http)
        } finally {
            http.disconnect()
        }
    }

    // ---------------------------------------------------------------- downloads and previews

    /** The media path of a result: the full file, or the private preview of a private result. */
    fun resultMediaPath(id: String, privatePreview: Boolean): String =
        if (privatePreview) "/api/client/media/$id/private-preview" else "/api/client/media/$id/content"

    /**
     * Downloads a result file into the app's files and returns its file URI. A download stopped
     * by a session recovery is retried once.
     */
    suspend fun downloadResult(context: Context, id: String, video: Boolean, purpose: DownloadPurpose): String {
        var retried = false
        while (true) {
            val c = mutex.withLock { requireConnection().also { prepareSession(it) } }
            try {
                return fetchResultMedia(c, id, false, context, video, purpose, Ref.ObjectRef())
            } catch (error: ServerHttpException) {
                if (error.status != 401 || retried || connection !== c) throw error
                retried = true
            }
        }
    }

    /** Downloads a result for preview while owner is current; returns a temporary file URI. */
    suspend fun downloadPreviewResult(
        context: Context,
        id: String,
        video: Boolean,
        owner: ServerPreviewIdentity,
        privatePreview: Boolean,
    ): String {
        val c = mutex.withLock {
            check(currentPreviewIdentity(owner)) { "连接或登录状态已改变" }
            requireConnection().also { prepareSession(it) }
        }
        return fetchResultMedia(c, id, privatePreview, context, video, DownloadPurpose.PREVIEW, Ref.ObjectRef())
    }

    /**
     * Asks the server whether owner may still see the media (a HEAD on its media path), so a
     * cached preview is never shown after access ended.
     */
    suspend fun authorizePreview(mediaId: String, video: Boolean, owner: ServerPreviewIdentity, privatePreview: Boolean) {
        require(serverRecordId.matches(mediaId))
        val c = mutex.withLock {
            check(currentPreviewIdentity(owner)) { "连接或登录状态已改变" }
            requireConnection().also { prepareSession(it) }
        }
        withRecovery(c) {
            withContext(Dispatchers.IO) {
                val uri = ServerUrlPolicy.apiUri(c.url, resultMediaPath(mediaId, privatePreview), BuildConfig.DEBUG)
                val http = open(c, uri, "HEAD", null, CONNECT_TIMEOUT, READ_TIMEOUT)
                try {
                    val code = http.responseCode
                    if (code !in 200..299) throw httpError(code, "")
                } finally {
                    http.disconnect()
                }
            }
        }
        check(currentPreviewIdentity(owner)) { "连接或登录状态已改变" }
    }

    /** A poster for a video result read from byte ranges, or null when none could be decoded in time. */
    suspend fun withVideoPosterRanges(owner: ServerPreviewIdentity, mediaId: String, maxSide: Int, privatePreview: Boolean): Bitmap? {
        val c = connection ?: return null
        return try {
            loadVideoPosterBitmap(c, mediaId, privatePreview, owner, Ref.ObjectRef(), maxSide)
        } catch (_: IOException) {
            null
        }
    }

    /** The owner of previews cached for the signed-in account; throws when signed out. */
    fun previewIdentity(): ServerPreviewIdentity {
        check(enabled && loggedIn) { "请先登录账号" }
        val account = realAccount
        check(account.isNotBlank()) { "请先登录账号" }
        return ServerPreviewIdentity(this, baseUrl, account, readCacheEpoch, digest("$baseUrl|$account"))
    }

    fun currentPreviewIdentity(owner: ServerPreviewIdentity): Boolean =
        owner.session === this && loggedIn && owner.origin == baseUrl &&
            owner.account == realAccount && owner.epoch == readCacheEpoch

    /** Runs block under stateLock only while owner is still current. */
    fun commitPreview(owner: ServerPreviewIdentity, block: () -> Unit) {
        synchronized(stateLock) {
            check(currentPreviewIdentity(owner)) { "连接或登录状态已改变" }
            block()
        }
    }

    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    companion object {
        /** Server record ids: 1 to 36 letters, digits or hyphens (UUIDs). */
        val serverRecordId = Regex("[A-Za-z0-9-]{1,36}")

        private const val PREFS = "server_session"
        private const val KEY_BASE_URL = "base_url"
        private const val DEFAULT_CSRF_HEADER = "X-CSRF-Token"
        private const val CREDENTIAL_HEADER = "X-Device-Credential"
        private const val SECRET_HEADER = "X-Device-Secret"
        private const val CSRF_MESSAGE = "安全校验已过期，请重试"
        private const val CONNECT_TIMEOUT = 10_000
        private const val READ_TIMEOUT = 30_000
        private const val UPLOAD_READ_TIMEOUT = 120_000
        private const val CAPABILITIES_TTL_MS = 60_000L
        private const val MAX_REFERENCE_BYTES = 26_214_400
        private const val MAX_PUBLISH_VIDEO_BYTES = 104_857_600
        private const val MODERATION_POLLS = 80
        private const val MODERATION_INTERVAL_MS = 1_500L

        @Volatile private var instance: ServerSession? = null

        /** The one session of the app. */
        fun get(context: Context): ServerSession =
            instance ?: synchronized(this) {
                instance ?: ServerSession(context.applicationContext ?: context).also { instance = it }
            }
    }
}
