/*
 * Renders one row of a creator connection list: an avatar, a nickname and a follow or unblock
 * button. The row reads the creator JSON at the given index and checks its id against the followed
 * set. It also reads the shared relation filter. Tapping the row body passes the id to onCreator.
 * The button runs a ServerConnectionFollowAction built from the shared busy, message and refresh
 * states, the coroutine scope, the read cache and the session.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds everything a row needs so that invoke only takes the lazy item scope and an index; the
 * filter, busy, message and refresh states are shared with the caller, so changes made by the
 * action are seen by every row.
 */
private class ServerConnectionItemContent(
    private val items: List<JSONObject>,
    private val following: Set<String>,
    private val onCreator: (String) -> Unit,
    private val filter: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val readCache: ServerReadCache,
    private val server: ServerSession,
    private val message: MutableState<String?>,
    private val readKey: String,
    private val refresh: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val creator = items[index]
        // getString throws if the object has no "id", so each item is expected to carry one.
        val creatorId = creator.getString("id")
        val isFollowing = following.contains(creatorId)
        // optString yields an empty string when the key is absent, which fails the prefix check
        // below and falls back to the default avatar.
        val avatarUrl = creator.optString("avatar_url")
        // In the "BLOCK" filter the row body is not tappable, so blocked creators cannot be opened
        // from here.
        val itemClickable = filter.value != "BLOCK"
        // Keyed on the callback and id so the same lambda instance is reused across recompositions
        // of this row.
        val openCreatorClick = remember(onCreator, creatorId) {
            { onCreator(creatorId) }
        }
        Column(
            modifier = Modifier.fillMaxWidth().background(Color(0xFF151521)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = 70.dp)
                    .clickable(
                        enabled = itemClickable,
                        onClick = openCreatorClick,
                    )
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(45.dp).clip(CircleShape)) {
                    // Only server media paths get a preview; for "/api/client/media/abc" the asset
                    // id passed is "abc", taken after the last slash.
                    if (avatarUrl.startsWith("/api/client/media/")) {
                        ServerMediaPreview(
                            assetId = avatarUrl.substringAfterLast('/'),
                            wideSurface = false,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        DefaultProfileAvatar(modifier = Modifier.fillMaxSize())
                    }
                }
                Text(
                    text = label(creator, "nickname"),
                    color = paperWhite,
                    fontSize = 16.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                )
                // The button is highlighted only outside the block filter and only for creators
                // not yet followed.
                val followClickable = filter.value != "BLOCK" && !isFollowing
                // The action is rebuilt when a key changes; filter and busy are keyed by their
                // state objects, so the action reads their current values when it runs.
                val openServerConnectionFollow =
                    remember(
                        filter,
                        isFollowing,
                        busy,
                        scope,
                        readCache,
                        server,
                        creatorId,
                        message,
                    ) {
                        ServerConnectionFollowAction(
                            relationFilter = filter,
                            isFollowing = isFollowing,
                            busy = busy,
                            scope = scope,
                            cache = readCache,
                            server = server,
                            creatorId = creatorId,
                            key = readKey,
                            refreshRelations = refresh,
                            message = message,
                        )
                    }
                // The tap is enabled whenever busy is false, whatever the filter or follow status,
                // so repeated taps are blocked only while an action is in progress;
                // followClickable changes only the colours.
                Box(
                    modifier = Modifier
                        .size(width = 72.dp, height = 27.dp)
                        .border(
                            0.5.dp,
                            if (followClickable) cyan else mutedWhite,
                            RoundedCornerShape(20.dp),
                        )
                        .clip(RoundedCornerShape(20.dp))
                        .clickable(
                            enabled = !busy.value,
                            onClick = openServerConnectionFollow,
                        )
                        .testTag("connection-action-$creatorId"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Label priority: the block filter shows the unblock text, otherwise the text
                    // depends on whether the creator is followed.
                    Text(
                        text = if (filter.value == "BLOCK") {
                            "解除拉黑"
                        } else {
                            if (isFollowing) "已关注" else "关注+"
                        },
                        color = if (followClickable) cyan else mutedWhite,
                        fontSize = 13.sp,
                        lineHeight = 19.5.sp,
                    )
                }
            }
            // A thin half-transparent line separates consecutive rows.
            HorizontalDivider(
                color = inkLine.copy(alpha = 0.5f),
                thickness = 0.5.dp,
            )
        }
    }
}
