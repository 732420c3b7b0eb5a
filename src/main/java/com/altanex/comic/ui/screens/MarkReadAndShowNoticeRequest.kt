/*
 * Marks a notification read with a POST that carries its id, then stores the row in notice. If the
 * POST throws, notice keeps its old value.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class MarkReadAndShowNoticeRequest(
    private val server: ServerSession,
    private val row: JSONObject,
    private val notice: MutableState<JSONObject?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        server.request("/api/client/notifications/read", "POST", JSONObject().put("id", row.getString("id")))
        notice.value = row
    }
}
