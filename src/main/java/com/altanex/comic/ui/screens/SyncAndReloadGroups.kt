/*
 * Asks the server to sync one asset group, then refreshes the caller's group list state by calling
 * loadGroups with the same state holders.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

suspend fun syncAndReloadGroups(
    server: ServerSession,
    group: JSONObject,
    groupPage: MutableIntState,
    identity: String,
    seedream: Boolean,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupIdState: MutableState<String>
) {
    // The request is awaited first, so if it throws, loadGroups is never reached and the group
    // state keeps its old values.
    server.request("/api/client/ark-assets/groups/${group.optString("id")}/sync", "POST", JSONObject())
    loadGroups(server, groupPage, identity, seedream, groups, groupTotal, groupIdState)
}
