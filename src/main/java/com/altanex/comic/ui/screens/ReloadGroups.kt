/*
 * Reloads the asset group list by passing every state holder unchanged to loadGroups.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

suspend fun reloadGroups(
    server: ServerSession,
    groupPage: MutableIntState,
    identity: String,
    seedream: Boolean,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupIdState: MutableState<String>
) {
    // Unlike the sync and delete paths, which use loadGroups' default, this call passes an
    // explicit trailing false.
    loadGroups(server, groupPage, identity, seedream, groups, groupTotal, groupIdState, false)
}
