/*
 * Holds at most one short share or report message in a state flow for the UI, tagged with a hashed
 * server and profile scope. Observers use remainingMillis to time its display and clear to drop
 * it.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.os.SystemClock
import com.altanex.comic.data.ServerSession
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ShareFeedback {
    /**
     * Only the newest message is kept, because each post replaces the last one.
     */
    private val _result = MutableStateFlow<Result?>(null)
    val result: StateFlow<Result?> = _result.asStateFlow()

    data class Result(
        val text: String,
        val successIcon: Boolean = false,
        // Hex SHA-256 of the server base URL and the profile id, as built by scopeKey.
        val scope: String,
        val createdAt: Long = SystemClock.elapsedRealtime(),
        val id: String = UUID.randomUUID().toString(),
    )

    fun scopeKey(context: Context): String {
        val session = ServerSession.get(context)
        // The NUL separator keeps the base URL and the id apart, and a missing profile hashes with
        // an empty id.
        val identity = session.baseUrl + "\u0000" + session.profile?.optString("id").orEmpty()
        val digest = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    internal fun remainingMillis(value: Result, scope: String, now: Long = SystemClock.elapsedRealtime()): Long {
        val elapsed = now - value.createdAt
        // Returns zero for another scope, a clock behind createdAt, or 2600 ms or more elapsed;
        // e.g. created at 1000 and now 3000 gives 600.
        return if (value.scope == scope && elapsed >= 0L && elapsed < VISIBLE_MS) (VISIBLE_MS - elapsed) else 0L
    }

    fun copied(context: Context, expectedScope: String = scopeKey(context)) {
        _result.value = Result("链接复制成功，快去分享给好友吧", scope = expectedScope)
    }

    fun reportAccepted(context: Context, expectedScope: String = scopeKey(context)) {
        _result.value = Result("举报成功", successIcon = true, scope = expectedScope)
    }

    internal fun wechatCompleted(scope: String, success: Boolean, message: String) {
        _result.value = Result(message, successIcon = success, scope = scope)
    }

    fun clear(id: String? = null) {
        // With an id, it clears only if that message is still current, so a late timeout leaves a
        // newer one alone.
        if (id == null || _result.value?.id == id) _result.value = null
    }

    private const val VISIBLE_MS = 2_600L
}
