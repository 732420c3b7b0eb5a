/*
 * Turns a WeChat authorization request into a suspending call. await stores one Pending record,
 * runs the send callback and suspends until complete resumes it with the auth code or an error.
 * Only one request can be pending at a time. The slot is guarded by the object's monitor, which
 * the @Synchronized methods and the synchronized(this) blocks share. The slot is also released on
 * cancellation or on a failed send.
 */
package com.altanex.comic.integrations

import android.content.Context
import android.os.SystemClock
import com.altanex.comic.data.ServerSession
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

object WeChatAuthBridge {
    private class Pending(
        val appId: String,
        val state: String,
        val scope: String,
        val startedAt: Long,
        val continuation: CancellableContinuation<String>,
    )

    private var pending: Pending? = null

    // Server, cache epoch and signed-in user; a response from a different scope is rejected.
    private fun scope(context: Context): String {
        val session = ServerSession.get(context)
        // NUL separators keep fields from running together, so baseUrl "x1" with epoch 2 differs
        // from "x" with 12; a missing profile adds an empty id.
        return session.baseUrl + "\u0000" + session.readCacheEpoch + "\u0000" + session.profile?.optString("id").orEmpty()
    }
    @Synchronized fun appId(): String? = pending?.appId

    suspend fun await(
        context: Context,
        appId: String,
        state: String,
        send: () -> Boolean,
    ): String = suspendCancellableCoroutine { continuation ->
        val activeScope = scope(context)
        val active = Pending(
            appId = appId,
            state = state,
            scope = activeScope,
            startedAt = SystemClock.elapsedRealtime(),
            continuation = continuation,
        )
        // A second await while one is pending fails at once instead of replacing the first
        // caller's continuation.
        synchronized(this) {
            if (pending != null) {
                continuation.resumeWithException(IllegalStateException("微信授权正在进行，请稍候"))
                return@suspendCancellableCoroutine
            }
            pending = active
        }
        // The identity check keeps a cancelled request from clearing a newer Pending.
        continuation.invokeOnCancellation {
            synchronized(this) { if (pending === active) pending = null }
        }
        try {
            // error() throws IllegalStateException. Like any exception from send, the catch turns
            // it into a released slot and a failure that carries its message.
            if (!send()) error("暂时无法调起微信，请稍后重试")
        } catch (error: Exception) {
            synchronized(this) { if (pending === active) pending = null }
            if (continuation.isActive) {
                continuation.resumeWithException(IllegalStateException(error.message ?: "微信授权未完成"))
            }
        }
    }

    @Synchronized
    fun complete(context: Context, response: SendAuth.Resp): Boolean {
        val active = pending ?: return false
        // A missing or different state leaves the slot untouched, so an unrelated response can't
        // end the real request.
        if (!WeChatAuthState.matches(active.state, response.state)) return false
        pending = null
        if (!active.continuation.isActive) return false
        // A changed scope or timeout wins over any SDK result, then a non-OK errCode, then a blank
        // code.
        val result = when {
            !WeChatAuthState.current(
                active.scope,
                scope(context),
                active.startedAt,
                SystemClock.elapsedRealtime(),
            ) -> "微信授权已失效，请重试"
            else -> WeChatAuthState.error(response.errCode)
                ?: if (response.code.isNullOrBlank()) "微信未返回有效授权，请重试" else null
        }
        if (result == null) active.continuation.resume(response.code)
        else active.continuation.resumeWithException(IllegalStateException(result))
        return true
    }
}
