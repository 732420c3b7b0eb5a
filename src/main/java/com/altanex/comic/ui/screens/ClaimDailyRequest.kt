/*
 * Claims one daily entry with a POST whose path holds the row's "id" string. The request sends no
 * body.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class ClaimDailyRequest(private val server: ServerSession, private val row: JSONObject) : suspend () -> Unit {
    override suspend operator fun invoke() {
        server.request("/api/client/daily/${row.getString("id")}/claim", "POST")
    }
}
