/*
 * Removes the selected post from favorites on the server, refreshes the pager, and reports any
 * failure through shared error state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal class ServerPostsFavoriteToggle(
    private val server: ServerSession,
    private val selected: String,
    private val pager: ServerPagedRows,
    private val actionError: MutableState<String>,
    private val actionBusy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // Sends enabled=false, so the FAVORITE reaction is set off.
            server.request("/api/client/posts/${encoded(selected)}/reactions/FAVORITE", "PUT", JSONObject().put("enabled", false))
            pager.refresh()
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown as an error.
            throw error
        } catch (error: Exception) {
            actionError.value = error.message ?: "取消收藏失败，请重试"
        } finally {
            // Clears the busy flag on every outcome.
            actionBusy.value = false
        }
    }
}
