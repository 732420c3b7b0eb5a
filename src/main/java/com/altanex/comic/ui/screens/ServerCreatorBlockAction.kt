/*
 * Sends a PUT enabling the BLOCK relation for a creator, then calls onBack after the request
 * returns.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

internal suspend fun blockCreatorRelation(server: ServerSession, id: String, onBack: () -> Unit) {
    server.request("/api/client/relations/$id/BLOCK", "PUT", JSONObject().put("enabled", true))
    onBack()
}
