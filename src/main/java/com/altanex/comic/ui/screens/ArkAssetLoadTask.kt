/*
 * Bundles every input of an asset-list reload so the reload can run later as one suspend call,
 * forwarding each argument unchanged to load.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

/**
 * The MutableState and MutableIntState holders are shared references, so load works on the
 * screen's live state, while seedream, filter and identity are fixed when the task is built.
 */
internal class ArkAssetLoadTask(
    private val seedream: Boolean,
    private val server: ServerSession,
    private val filter: String,
    private val identity: String,
    private val page: MutableIntState,
    private val settings: MutableState<JSONObject>,
    private val settingsLoaded: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
    private val total: MutableIntState,
    private val loaded: MutableState<Boolean>
) {
    // Reloads the asset list with the current screen inputs.
    suspend operator fun invoke() = load(
        seedream, server, filter, identity, page, settings, settingsLoaded, rows, total, loaded
    )
}
