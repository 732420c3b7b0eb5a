/*
 * Supplies a composable slot that takes a cell Modifier and renders four share options, all wired
 * to shareChannel with the same captured screen state. The class holds the session, id, ownership
 * flag, caches, pager and UI states, so the slot needs only a Modifier argument. Each click
 * forwards these unchanged, plus a channel tag. The options are disabled whenever busy.value is
 * true.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ServerCreatorShareOptions(
    private val busy: State<Boolean>, private val shareNotice: MutableState<String>, private val readCache: ServerReadCache,
    private val actionPending: MutableState<Boolean>, private val error: MutableState<String>, private val scope: CoroutineScope, private val readKey: String, private val user: MutableState<JSONObject?>,
    private val likes: MutableState<List<JSONObject>>, private val sharing: MutableState<JSONObject?>, private val shareSheet: MutableState<Boolean>, private val manageShare: MutableState<Boolean>, private val pendingChannel: MutableState<String>,
    private val worksPager: ServerPagedRows, private val server: ServerSession, private val id: String, private val own: Boolean, private val context: Context,
) : @Composable (Modifier) -> Unit {
    /**
     * Reading busy.value inside composition subscribes this slot to it, so the options recompose
     * and re-enable when busy returns to false.
     */
    @Composable
    override fun invoke(cell: Modifier) {
            // Only the final channel tag differs between the four clicks. The "wechat" and
            // "timeline" options pass a channel to LanhuShareOption instead of an icon.
            LanhuShareOption("微信朋友", cell, channel = "wechat_friend", enabled = !busy.value, onClick = { shareChannel(busy, shareNotice, server, id, context, sharing, shareSheet, own, pendingChannel, readCache, scope, actionPending, error, readKey, worksPager, user, likes, manageShare, "wechat") })
            LanhuShareOption("朋友圈", cell, channel = "wechat_timeline", enabled = !busy.value, onClick = { shareChannel(busy, shareNotice, server, id, context, sharing, shareSheet, own, pendingChannel, readCache, scope, actionPending, error, readKey, worksPager, user, likes, manageShare, "timeline") })
            // The last two options show an icon instead, but their tags "copy" and "more" still go
            // through the same shareChannel call.
            LanhuShareOption("复制链接", cell, icon = Icons.Outlined.Link, enabled = !busy.value, onClick = { shareChannel(busy, shareNotice, server, id, context, sharing, shareSheet, own, pendingChannel, readCache, scope, actionPending, error, readKey, worksPager, user, likes, manageShare, "copy") })
            LanhuShareOption("更多", cell, icon = Icons.Outlined.MoreHoriz, enabled = !busy.value, onClick = { shareChannel(busy, shareNotice, server, id, context, sharing, shareSheet, own, pendingChannel, readCache, scope, actionPending, error, readKey, worksPager, user, likes, manageShare, "more") })
        }
}
