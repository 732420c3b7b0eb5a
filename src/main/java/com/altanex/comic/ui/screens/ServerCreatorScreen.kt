/*
 * The creator page of the server (SERVER_CREATOR): the creator's profile from
 * /api/client/creators/{id} (avatar, nickname, bio, followers, following, likes), follow and
 * unfollow, block, and the creator's published works from /api/client/creators/{id}/posts.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The server creator page of creatorId; a tapped work's post id goes to onOpenWork. */
@Composable
fun ServerCreatorScreen(
    creatorId: String,
    onBack: () -> Unit,
    onOpenWork: (String) -> Unit,
    onOpenLogin: () -> Unit,
) {
    val server = ServerSession.get(LocalContext.current)
    val scope = rememberCoroutineScope()
    val account = server.profile?.optString("id").orEmpty()
    val encoded = URLEncoder.encode(creatorId, Charsets.UTF_8.name())
    var profile by remember(creatorId, account) { mutableStateOf<JSONObject?>(null) }
    var error by remember(creatorId, account) { mutableStateOf("") }
    var busy by remember(creatorId, account) { mutableStateOf(false) }
    var reload by remember(creatorId) { mutableStateOf(0) }
    var showShare by remember(creatorId) { mutableStateOf(false) }
    val works = rememberServerPagedRows(server, "/api/client/creators/$encoded/posts", pageSize = 20)
    LaunchedEffect(creatorId, account, server.baseUrl, reload) {
        try {
            profile = JSONObject(server.request("/api/client/creators/$encoded"))
            error = ""
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error = failure.message ?: "主页加载失败"
        }
    }
    fun act(block: suspend () -> Unit) {
        if (!server.loggedIn) { onOpenLogin(); return }
        if (busy) return
        busy = true
        scope.launch {
            try { block(); error = "" } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { error = failure.message ?: "操作失败，请重试" } finally { busy = false }
        }
    }
    val full = StaggeredGridItemSpan.FullLine
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().background(InkBlack).testTag("server-creator-$creatorId"),
        contentPadding = PaddingValues(12.dp),
        verticalItemSpacing = 10.dp,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(span = full) {
            Row(Modifier.statusBarsPadding().fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("返回", color = PaperWhite) }
                Spacer(Modifier.weight(1f))
                if (profile != null && creatorId == account) {
                    TextButton(onClick = { showShare = true }, modifier = Modifier.testTag("server-creator-share")) { Text("分享主页", color = PaperWhite) }
                }
                if (profile != null && creatorId != account) {
                    TextButton(onClick = { act { blockCreatorRelation(server, encoded, onBack) } }, enabled = !busy, modifier = Modifier.testTag("server-creator-block")) { Text("拉黑", color = MutedWhite) }
                }
            }
        }
        item(span = full) {
            val current = profile
            if (current == null) {
                Text(error.ifBlank { "正在加载…" }, Modifier.padding(24.dp), color = if (error.isBlank()) MutedWhite else Coral)
                return@item
            }
            val following = current.optBoolean("followed")
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    SocialAvatar(label(current, "nickname"), Modifier.size(66.dp))
                    Column(Modifier.weight(1f)) {
                        Text(label(current, "nickname"), color = PaperWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(label(current, "bio").ifBlank { "暂无简介" }, color = MutedWhite, fontSize = 12.sp)
                    }
                    if (creatorId != account) {
                        TextButton(
                            onClick = {
                                act {
                                    server.request("/api/client/relations/$encoded/FOLLOW", "PUT", JSONObject().put("enabled", !following))
                                    reload++
                                }
                            },
                            enabled = !busy,
                            modifier = Modifier.testTag("server-creator-follow"),
                        ) { Text(if (following) "已关注" else "关注", color = if (following) MutedWhite else Cyan) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    Text("${current.optLong("works")} 作品", color = PaperWhite, fontSize = 13.sp)
                    Text("${current.optLong("followers")} 粉丝", color = PaperWhite, fontSize = 13.sp, modifier = Modifier.testTag("server-creator-followers"))
                    Text("${current.optLong("following")} 关注", color = PaperWhite, fontSize = 13.sp)
                    Text("${current.optLong("likes")} 获赞", color = PaperWhite, fontSize = 13.sp)
                }
                if (error.isNotBlank()) Text(error, color = Coral, fontSize = 13.sp)
            }
        }
        items(works.rows.size, key = { works.rows[it].getString("id") }) { index ->
            val row = works.rows[index]
            ServerPostCard(item = row, onOpenWork = { onOpenWork(row.getString("id")) }, publicList = true)
        }
        if (works.hasLoaded && works.rows.isEmpty()) item(span = full) { Text("暂无作品", Modifier.padding(24.dp), color = MutedWhite) }
        item(span = full) { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { ServerLoadMore(works) } }
    }
    if (showShare) profile?.let { ServerCreatorShareSheet(creatorId, it, works) { showShare = false } }
}
