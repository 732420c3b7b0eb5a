/*
 * Refreshes the asset picker's group list and then its media list in one suspend call, with both
 * loads using the same session and identity.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class ArkAssetPickerLoadGroupsAndMedia internal constructor(
    private val server: ServerSession,
    private val groupPage: MutableIntState,
    private val identity: String,
    private val seedream: Boolean,
    private val groups: MutableState<List<JSONObject>>,
    private val groupTotal: MutableIntState,
    private val groupId: MutableState<String>,
    private val mediaPage: MutableIntState,
    private val media: MutableState<List<JSONObject>>,
    private val mediaMore: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        loadGroups(server, groupPage, identity, seedream, groups, groupTotal, groupId)
        // Runs only after loadGroups returns, so the two loads never overlap. If loadGroups
        // throws, media is not reloaded.
        loadMedia(server, mediaPage, identity, media, mediaMore, true)
    }
}
