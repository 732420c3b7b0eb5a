/*
 * Triggers a server sync for one asset, then refreshes the asset list through load using the same
 * shared state holders as the plain reload task.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class ArkAssetSyncTask(
    private val server: ServerSession,
    private val id: String,
    private val seedream: Boolean,
    private val filter: String,
    private val identity: String,
    private val page: MutableIntState,
    private val settings: MutableState<JSONObject>,
    private val settingsLoaded: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
    private val total: MutableIntState,
    private val loaded: MutableState<Boolean>
        ) {
    // Asks the server to sync the asset, then reloads the asset list.
    suspend operator fun invoke() {
        // The POST carries an empty JSON object, names the asset only by id in the path, and its
        // response is ignored.
        server.request("/api/client/ark-assets/assets/$id/sync", "POST", JSONObject())
        // Runs only after request returns, so if request throws, the list is not reloaded.
        load(
            seedream, server, filter, identity, page, settings, settingsLoaded, rows, total, loaded
        )
    }
}
