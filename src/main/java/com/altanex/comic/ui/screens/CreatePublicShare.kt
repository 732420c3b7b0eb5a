/*
 * Creates a public creator share with the current reshare and public-likes toggles, then reloads
 * sharing and bumps refresh.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal suspend fun createPublicShare(
    session: ServerSession, id: String, allowReshare: MutableState<Boolean>, publicLikes: MutableState<Boolean>, confirmPublic: MutableState<Boolean>,
    sharing: MutableState<JSONObject?>, shareNotice: MutableState<String>, refresh: MutableIntState,
) {
    session.createCreatorShare(id, allowReshare.value, publicLikes.value)
    // Reached only if the create call returns; a throw leaves the confirmation open and skips the
    // later updates.
    confirmPublic.value = false
    sharing.value = session.creatorSharing(id)
    shareNotice.value = "公开链接已生成；原有链接已撤销"
    refresh.intValue = refresh.intValue + 1
}
