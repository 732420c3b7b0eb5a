/*
 * Deletes one notification on the server, removes rows with its id from the pager, clears the
 * error and reloads; failures go to mutationError, and mutating is reset to false on every path.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import org.json.JSONObject

private class DeleteNotificationTask(
    private val session: ServerSession,
    private val row: JSONObject,
    private val pager: ServerPagedRows,
    private val mutationError: MutableState<String>,
    private val mutating: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            session.request("/api/client/notifications/${row.getString("id")}", "DELETE")
            pager.removeRows { it.getString("id") == row.getString("id") }
            mutationError.value = ""
            pager.refreshLoaded()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutationError.value = error.message ?: "删除通知失败"
        } finally {
            mutating.value = false
        }
    }
}
