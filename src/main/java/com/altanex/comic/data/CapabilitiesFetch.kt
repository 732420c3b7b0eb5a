/*
 * Sends a bodiless GET to the capabilities endpoint with the caller's timeouts and parses the
 * reply as a JSONObject, which throws JSONException if the body is not an object.
 */
package com.altanex.comic.data

import org.json.JSONObject

internal class CapabilitiesFetch(
    private val session: ServerSession, private val connection: ServerSession.Connection,
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int
) {
    suspend fun run() =
        JSONObject(
            session.raw(
                connection, "/api/integrations/capabilities", "GET", null,
                connectTimeout = connectTimeoutMs, readTimeout = readTimeoutMs,
                replayManagement = true
            )
        )
}
