/*
 * Dismisses one notification by sending a DELETE to a path that holds the row's "id", passed
 * through encoded.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class DismissNotificationRequest(private val server: ServerSession, private val row: JSONObject) : suspend () -> Unit {
    override suspend operator fun invoke() {
        server.request("/api/client/notifications/${encoded(row.getString("id"))}", "DELETE")
    }
}
