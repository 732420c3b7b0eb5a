/*
 * Renders the button that deletes one asset group from the picker. A click clears deleteGroup and
 * then calls action with the screen's state holders and a block that runs deleteGroupAndReload for
 * this group. The button is enabled only while busy is false.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.ArkAssetReference

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

@Composable
fun ArkAssetPickerDeleteButton(
    deleteGroup: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    jobs: CoroutineScope,
    server: ServerSession,
    identity: String,
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    page: MutableIntState,
    loaded: MutableState<Boolean>,
    settings: MutableState<JSONObject>,
    settingsLoaded: MutableState<Boolean>,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupPage: MutableIntState,
    media: MutableState<List<JSONObject>>,
    mediaPage: MutableIntState,
    mediaMore: MutableState<Boolean>,
    deleteTarget: MutableState<JSONObject?>,
    notice: MutableState<String>,
    group: JSONObject,
    onChange: (List<ArkAssetReference>) -> Unit,
    selected: List<ArkAssetReference>,
    seedream: Boolean,
    groupIdState: MutableState<String>,
    filter: String
) {
    // deleteGroup is set to null before action is invoked, so the pending group is cleared
    // regardless of how action then proceeds.
    TextButton(
        onClick = {
            deleteGroup.value = null
            action(jobs, busy, error, identity, server, rows, total, page, loaded, settings, settingsLoaded, groups, groupTotal, groupPage, media, mediaPage, mediaMore, deleteTarget, deleteGroup, notice) {
                // The block captures the group, selected and filter values from this composition,
                // and reuses the same state holders that were passed to action.
                deleteGroupAndReload(group, onChange, selected, server, identity, notice, rows, groupPage, seedream, groups, groupTotal, groupIdState, filter, page, settings, settingsLoaded, total, loaded)
            }
        },
        enabled = !busy.value,
        content = {
            Text("删除素材组")
        }
    )
}
