/*
 * Deletes one notification on the server. The row's "id" is passed through encoded and placed in
 * the DELETE path.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class DeleteNotificationRequest(private val server: ServerSession, private val row: JSONObject) : suspend () -> Unit {
    override suspend operator fun invoke() {
        server.request("/api/client/notifications/${encoded(row.getString("id"))}", "DELETE")
    }
}
