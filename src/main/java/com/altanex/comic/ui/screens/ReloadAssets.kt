/*
 * Reloads the asset list by calling load with the same arguments submitAsset passes. It also adds
 * an explicit false as the final argument, which submitAsset's call leaves at its default.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal suspend fun reloadAssets(seedream: Boolean, server: ServerSession, filter: String, identity: String, pageState: MutableIntState, settingsState: MutableState<JSONObject>, settingsLoadedState: MutableState<Boolean>, rowsState: MutableState<List<JSONObject>>, totalState: MutableIntState, loadedState: MutableState<Boolean>) {
    load(seedream, server, filter, identity, pageState, settingsState, settingsLoadedState, rowsState, totalState, loadedState, false)
}
