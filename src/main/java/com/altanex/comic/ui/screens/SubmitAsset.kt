/*
 * Submits an asset: it reuses a stored media id or uploads the chosen file, waits for that media's
 * moderation, posts group, media, name and request id, then sets a notice from the reply and
 * reloads the list through load. All inputs and results live in Compose state, and checkIdentity
 * runs after each server step.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal suspend fun submitAsset(
    server: ServerSession, context: Context, assetRequest: String,
    mediaIdState: MutableState<String>, mediaUriState: MutableState<String>,
    identity: String, groupIdState: MutableState<String>, assetNameState: MutableState<String>,
    noticeState: MutableState<String>,
    seedream: Boolean, filter: String, pageState: MutableIntState,
    settingsState: MutableState<JSONObject>, settingsLoadedState: MutableState<Boolean>,
    rowsState: MutableState<List<JSONObject>>, totalState: MutableIntState,
    loadedState: MutableState<Boolean>,
) {
    // A non-blank media id skips the upload. A new id is stored before the post, so a later retry
    // reuses it instead of uploading again.
    val media = if (mediaIdState.value.isNotBlank()) mediaIdState.value else {
        val uploaded = server.uploadAttachment(context, mediaUriState.value)
        checkIdentity(server, identity)
        mediaIdState.value = uploaded
        uploaded
    }
    server.awaitMediaModeration(media)
    checkIdentity(server, identity)
    val response = server.request(
        "/api/client/ark-assets/assets",
        "POST",
        JSONObject().put("groupId", groupIdState.value).put("mediaId", media)
            .put("name", assetNameState.value).put("requestId", assetRequest),
    )
    val row = JSONObject(response)
    checkIdentity(server, identity)
    noticeState.value = when {
        row.optString("operationState") == "READY" -> {
            // Inputs are cleared only when the reply says READY. Every other outcome keeps them
            // for another try.
            mediaIdState.value = ""; mediaUriState.value = ""; assetNameState.value = ""
            "已提交入库，处理完成后可选择"
        }
        row.optString("errorMessage").isNotBlank() -> row.optString("errorMessage")
        else -> "提交结果待核对，请保留原请求，不要重复创建"
    }
    load(seedream, server, filter, identity, pageState, settingsState, settingsLoadedState, rowsState, totalState, loadedState)
}
