/*
 * Deletes an asset group once confirmedDeletion approves it, and removes picker selections that
 * belong to that group. It then reloads both the group list and the asset rows.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.ArkAssetReference

import org.json.JSONObject

suspend fun deleteGroupAndReload(
    group: JSONObject,
    onChange: (List<ArkAssetReference>) -> Unit,
    selected: List<ArkAssetReference>,
    server: ServerSession,
    identity: String,
    notice: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    groupPage: MutableIntState,
    seedream: Boolean,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupIdState: MutableState<String>,
    filter: String,
    page: MutableIntState,
    settings: MutableState<JSONObject>,
    settingsLoaded: MutableState<Boolean>,
    total: MutableIntState,
    loaded: MutableState<Boolean>
) {
    val groupId = group.optString("id")
    if (confirmedDeletion(server, identity, notice, "/api/client/ark-assets/groups/$groupId", groupId)) {
        // Only rows already present in rows.value are checked here, so this set holds the ids of
        // the group's currently loaded members.
        val groupMediaIds = rows.value
            .filter { it.optString("groupId") == groupId }
            .map { it.optString("id") }
            .toSet()
        // A selection is dropped if it names the group directly, or if its groupId is blank and
        // its id is one of those loaded members. Example: with rows {a in g1, b in g2}, deleting
        // g1 removes (a, "") and keeps (b, "").
        onChange(selected.filterNot { it.groupId == groupId || (it.groupId.isBlank() && it.id in groupMediaIds) })
    }
    // These two reloads run in sequence, and they run even when the deletion was not confirmed.
    loadGroups(server, groupPage, identity, seedream, groups, groupTotal, groupIdState)
    load(seedream, server, filter, identity, page, settings, settingsLoaded, rows, total, loaded)
}
