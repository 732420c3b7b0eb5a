/*
 * Renders a creator profile header as one lazy-list item. It shows the avatar, nickname and bio
 * from the profile JSON, three counters read from the sharing state, a follow button on other
 * users' profiles, and a two-tab switcher. All values are read from state during composition, so
 * changes to sharing, busy or tab redraw the header. The follow button passes the shared screen
 * states to serverCreatorAction, which runs followAndReload inside profileWrite.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.underlineTabSelection
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * The composable itself reads only profile, own, busy, sharing and tab. Every other parameter is
 * passed unchanged to serverCreatorAction or followAndReload when the follow button is tapped.
 */
internal class ServerCreatorItem(
    private val profile: JSONObject, private val own: Boolean, private val busy: State<Boolean>, private val readCache: ServerReadCache, private val actionPending: MutableState<Boolean>, private val error: MutableState<String>, private val scope: CoroutineScope, private val readKey: String,
    private val userState: MutableState<JSONObject?>, private val likes: MutableState<List<JSONObject>>, private val sharing: MutableState<JSONObject?>, private val shareSheet: MutableState<Boolean>, private val manageShare: MutableState<Boolean>, private val pendingChannel: MutableState<String>, private val shareNotice: MutableState<String>,
    private val worksPager: ServerPagedRows, private val server: ServerSession, private val id: String, private val profileReads: Mutex, private val allowReshare: MutableState<Boolean>, private val publicLikes: MutableState<Boolean>, private val tab: MutableState<String>,
) {
    /**
     * Callers invoke the instance like a function from inside a lazy list item, passing that
     * item's scope.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column {
            Row(Modifier.padding(horizontal = 12.dp).padding(top = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                // An avatar path under /api/client/media/ is previewed by its last segment, so
                // "/api/client/media/abc" passes "abc". Any other value, including a blank one,
                // falls back to a nickname-based avatar of the same 66dp size.
                val avatarUrl = profile.label("avatar_url"); if (avatarUrl.startsWith("/api/client/media/")) ServerMediaPreview(avatarUrl.substringAfterLast('/'), false, Modifier.size(66.dp).clip(CircleShape)) else SocialAvatar(profile.label("nickname"), Modifier.size(66.dp))
                Column(Modifier.weight(1f).padding(start = 15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(profile.label("nickname"), color = paperWhite, fontSize = 18.sp, lineHeight = 27.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank or whitespace-only bio shows a fixed placeholder text instead.
                    Text(profile.label("bio").ifBlank { "暂无简介" }, color = mutedWhite, fontSize = 11.sp, lineHeight = 16.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 16.5.dp).height(44.dp), verticalAlignment = Alignment.CenterVertically) {
                // The counters come from sharing's stats object, not from profile. A counter shows
                // "—" when stats is absent or lacks that key. A present key is read with optLong,
                // so a followers value of 12 shows "12".
                Row(Modifier.weight(1.45f), horizontalArrangement = Arrangement.SpaceAround) { listOf("followers" to "粉丝", "following" to "已关注", "likes" to "已获赞").forEach { (k, label) -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) { Text(sharing.value?.optJSONObject("stats")?.let { if (it.has(k)) it.optLong(k).toString() else "—" } ?: "—", color = paperWhite, fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium); Text(label, color = mutedWhite, fontSize = 12.sp, lineHeight = 18.sp) } } }
                Spacer(Modifier.width(32.dp))
                // The button appears only when the profile is not the user's own. An own profile
                // gets a spacer of equal weight, so the counter row keeps the same width either
                // way. The label follows the profile's following flag, and the current busy value
                // is passed to the button.
                if (!own) ProActionButton(if (profile.optBoolean("following")) "已关注" else "+关注", { serverCreatorAction(scope, busy, readCache, actionPending, error, readKey, worksPager, userState, likes, sharing, shareSheet, manageShare, pendingChannel, shareNotice) { profileWrite { followAndReload(server, id, profile, profileReads, readCache, readKey, sharing, userState, likes, allowReshare, publicLikes) } } }, Modifier.weight(1f).heightIn(min = 30.dp).testTag("server-creator-follow"), busy = busy.value) else Spacer(Modifier.weight(1f))
            }
            // The tabs are keyed by their label text. Tapping a tab writes its label into tab, so
            // a tab is drawn as selected only when tab.value exactly equals that label. The
            // selected tab gets larger, brighter text and a 35dp gradient underline.
            Row(Modifier.fillMaxWidth().padding(top = 32.dp).height(34.dp)) { listOf("已发布", "喜欢").forEach { v -> Column(Modifier.weight(1f).underlineTabSelection(tab.value == v) { tab.value = v }, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(v, color = if (tab.value == v) paperWhite else mutedWhite, fontSize = if (tab.value == v) 18.sp else 13.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp); if (tab.value == v) Box(Modifier.width(35.dp).height(3.dp).background(Brush.horizontalGradient(listOf(Color.Transparent, cyan)), RoundedCornerShape(3.dp))) } } }
        }
    }
}
