/*
 * Marks a notification read, then either opens the actor's author page or shows the row. If the
 * POST throws, neither step runs.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class MarkReadAndShowAuthorRequest(
    private val server: ServerSession,
    private val row: JSONObject,
    private val onAuthor: ((String) -> Unit)?,
    private val notice: MutableState<JSONObject?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        server.request("/api/client/notifications/read", "POST", JSONObject().put("id", row.getString("id")))
        // Follow notifications open the follower's page when a handler exists; everything else shows the notice.
        val authorId = if (row.optString("category") == "FOLLOW") label(row, "actor_id") else ""
        // A FOLLOW row with actor_id "a7" calls onAuthor("a7"). A blank id or a null onAuthor sets
        // notice to the row instead.
        if (authorId.isNotBlank() && onAuthor != null) onAuthor(label(row, "actor_id")) else notice.value = row
    }
}
