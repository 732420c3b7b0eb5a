/*
 * Creates a named asset group on the server, rebuilds the group list and selects the new group,
 * reusing loadGroups and the shared selection state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class ArkAssetPickerCreateGroup internal constructor(
    private val server: ServerSession,
    private val groupRequest: String,
    private val groupName: MutableState<String>,
    private val identity: String,
    private val groupPage: MutableIntState,
    private val seedream: Boolean,
    private val groups: MutableState<List<JSONObject>>,
    private val groupTotal: MutableIntState,
    private val groupId: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val body =
            JSONObject().put("name", groupName.value).put("requestId", groupRequest)
        // If the request or the JSON parsing throws, nothing below runs. The typed name then stays
        // in place and the group list is not refreshed.
        val response = server.request("/api/client/ark-assets/groups", "POST", body)
        val createdGroup = JSONObject(response)
        checkIdentity(server, identity)
        loadGroups(server, groupPage, identity, seedream, groups, groupTotal, groupId)
        // Set after loadGroups, so the created group's id replaces whatever selection the reload
        // leaves.
        groupId.value = createdGroup.optString("id")
        groupName.value = ""
    }
}
