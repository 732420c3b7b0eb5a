/*
 * Finishes a login POST on an existing connection and builds a replacement Connection from the
 * result. Between steps it checks for coroutine cancellation and confirms the source is still
 * current. When the response reports device-session support, it gets a new credential: a persisted
 * candidate for one-click, or registration otherwise. It then revokes any previous credential and
 * copies cookies and CSRF state onto the returned connection.
 */
package com.altanex.comic.data

import com.altanex.comic.BuildConfig
import android.os.SystemClock
import com.altanex.comic.data.ServerSession.Connection
import java.net.HttpCookie
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal suspend fun ServerSession.completeLoginAuthenticated(
    source: Connection,
    connectTimeout: Int,
    readTimeout: Int,
    path: String,
    body: JSONObject,
    oneClick: Boolean,
    previous: DeviceSessionCredential?
): Pair<Connection, JSONObject> {
    currentCoroutineContext().ensureActive(); checkCurrent(source)
    if (source.csrf.isEmpty()) loadCsrf(source, connectTimeout, readTimeout)
    currentCoroutineContext().ensureActive()
    val json=JSONObject(raw(source,path,"POST",body,connectTimeout=connectTimeout,readTimeout=readTimeout))
    // The token is dropped after the POST. The non-one-click path fetches a fresh one, while
    // one-click passes an empty token on to the returned connection.
    currentCoroutineContext().ensureActive(); source.csrf=""
    if(!oneClick)loadCsrf(source,connectTimeout,readTimeout)
    currentCoroutineContext().ensureActive(); checkCurrent(source)
    val newCredential = if (json.optBoolean("deviceSessionSupported")) {
        val deviceId = json.getString("id")
        // The registerDevice branch yields null, so the returned connection keeps the source
        // credential.
        if (oneClick) persistRegistrationCandidate(source, deviceId) else { registerDevice(source, deviceId); null }
    } else null
    // A failed revoke is swallowed and does not abort the login.
    if (previous != null) runCatching { raw(source,"/api/auth/device-session/revoke","POST",null,credential=previous,connectTimeout=connectTimeout,readTimeout=readTimeout) }
    val installed = Connection(source.url, newCredential ?: source.credential, oneClick).also {
        it.recoveredAt = if (newCredential != null) SystemClock.elapsedRealtime() else source.recoveredAt
        it.registrationPending = newCredential != null || source.registrationPending
        it.registrationRetried = source.registrationRetried
        it.registrationInBackground = newCredential != null
    }
    val cookieUri = ServerUrlPolicy.apiUri(source.url, "/api/", BuildConfig.DEBUG)
    // Each cookie is cloned and stored under the /api/ URI of the base url, so both stores never
    // share cookie objects.
    source.cookies.cookieStore.cookies.forEach { cookie -> installed.cookies.cookieStore.add(cookieUri, cookie.clone() as HttpCookie) }
    installed.csrf = source.csrf; installed.csrfHeader = source.csrfHeader
    return installed to json
}
