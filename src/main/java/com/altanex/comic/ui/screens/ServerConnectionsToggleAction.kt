/*
 * Sends one relation change for a single id to the server in a coroutine. On success it removes
 * readKey from readCache and increments refresh. busy marks the request as running, message
 * receives any failure, and every state write first checks readCache.isCurrent().
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ServerConnectionsToggleAction(
    private val isFollowed: Boolean,
    private val scope: CoroutineScope,
    private val filter: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val readCache: ServerReadCache,
    private val session: ServerSession,
    private val id: String,
    private val readKey: String,
    private val refresh: MutableIntState,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // In the block list the action lifts the block; elsewhere it toggles following.
        val kind = if (filter.value == "BLOCK") "BLOCK" else "FOLLOW"
        // Filter BLOCK sends BLOCK with enabled false. Any other filter sends FOLLOW: enabled is
        // false when isFollowed is true and true when it is false.
        val enabled = filter.value != "BLOCK" && !isFollowed
        busy.value = true
        scope.launch {
            try {
                // If the cache is not current, nothing is sent. The finally block still runs but
                // leaves busy true.
                if (!readCache.isCurrent()) return@launch
                session.request("/api/client/relations/$id/$kind", "PUT", JSONObject().put("enabled", enabled))
                currentCoroutineContext().ensureActive()
                if (readCache.isCurrent()) {
                    readCache.remove(readKey)
                    refresh.intValue += 1
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation propagates rather than being shown as a message.
                throw error
            } catch (error: Exception) {
                if (readCache.isCurrent()) {
                    // Uses fixed fallback text when the exception has no message.
                    message.value = error.message ?: "操作失败"
                }
            } finally {
                // This throws on a cancelled coroutine, so busy is not reset.
                currentCoroutineContext().ensureActive()
                if (readCache.isCurrent()) {
                    busy.value = false
                }
            }
        }
    }
}
