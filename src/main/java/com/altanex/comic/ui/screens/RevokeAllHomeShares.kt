/*
 * Revokes the creator share for id, then refetches sharing through the session instead of clearing
 * it locally, sets a notice and increments refresh.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal suspend fun revokeAllHomeShares(
    session: ServerSession, id: String, sharing: MutableState<JSONObject?>, shareNotice: MutableState<String>, refresh: MutableIntState,
) {
    session.revokeCreatorShare(id)
    sharing.value = session.creatorSharing(id)
    shareNotice.value = "全部主页链接已撤回"
    refresh.intValue = refresh.intValue + 1
}
