/*
 * Small request helpers over a ServerSession for screens: a JSON write built from a field map,
 * and a profile fetch that also updates the session's profile.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import org.json.JSONObject

class ServerApi(private val session: ServerSession) {
    /**
     * Sends the fields as one JSON object and parses the answer as an object.
     */
    suspend fun requestWrite(method: String, path: String, fields: Map<String, Any?>): JSONObject =
        JSONObject(session.request(path, method, JSONObject(fields)))

    companion object {
        /**
         * Refreshes the session's profile and returns a copy of it, or null when none is held.
         */
        suspend fun profile(session: ServerSession): JSONObject? {
            session.refresh()
            return session.profile?.let { JSONObject(it.toString()) }
        }
    }
}
