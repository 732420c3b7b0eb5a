/*
 * The creator page of the server (SERVER_CREATOR): the screen that owns the page's states and
 * hands them to the first commit's pieces: ServerCreatorListContent (header with stats, follow and
 * the 已发布 / 喜欢 tabs, the works grid, empty state, footer), ServerCreatorMenuContent (refresh or
 * block, homepage share settings) and the homepage share sheet. Here also stand the calls those
 * pieces make: reloadCreator (the creator from /api/client/creators/{id}, their sharing state and
 * the works they liked, which others see only where the creator made them public),
 * serverCreatorAction (one page action at a time) and profileWrite.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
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
    val readCache = rememberServerReadCache(server, allowAnonymous = true)
    val own = creatorId == server.profile?.optString("id")
    val readKey = "creator:$creatorId"
    val encoded = URLEncoder.encode(creatorId, Charsets.UTF_8.name())
    // The last creator read for this account stands until the page's own read answers.
    val user = remember(creatorId, readCache) { mutableStateOf(readCache.get(readKey)?.let(::JSONObject)) }
    val likes = remember(creatorId, readCache) { mutableStateOf(emptyList<JSONObject>()) }
    val sharing = remember(creatorId, readCache) { mutableStateOf<JSONObject?>(null) }
    val actionPending = remember(creatorId) { mutableStateOf(false) }
    val busy = remember(creatorId) { derivedStateOf { actionPending.value } }
    val error = remember(creatorId) { mutableStateOf("") }
    val shareSheet = remember(creatorId) { mutableStateOf(false) }
    val manageShare = remember(creatorId) { mutableStateOf(false) }
    val pendingChannel = remember(creatorId) { mutableStateOf("") }
    val shareNotice = remember(creatorId) { mutableStateOf("") }
    val allowReshare = remember(creatorId) { mutableStateOf(false) }
    val publicLikes = remember(creatorId) { mutableStateOf(false) }
    val confirmPublic = remember(creatorId) { mutableStateOf(false) }
    val confirmBlock = remember(creatorId) { mutableStateOf(false) }
    val menu = remember(creatorId) { mutableStateOf(false) }
    val refresh = remember(creatorId) { mutableIntStateOf(0) }
    val tab = remember(creatorId) { mutableStateOf("已发布") }
    val profileReads = remember(creatorId) { Mutex() }
    val worksPager = rememberServerPagedRows(server, "/api/client/creators/$encoded/posts", pageSize = 20)
    LaunchedEffect(creatorId, readCache, refresh.intValue) {
        if (refresh.intValue > 0) worksPager.refreshLoaded()
        try {
            reloadCreator(profileReads, server, creatorId, readCache, readKey, sharing, user, likes, allowReshare, publicLikes)
            error.value = ""
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = failure.message ?: "主页加载失败"
        }
    }
    // Block needs an account; a signed-out viewer is sent to login instead.
    val needsLogin = !server.loggedIn
    Column(Modifier.fillMaxSize().background(InkBlack).testTag("server-creator-$creatorId")) {
        Row(Modifier.statusBarsPadding().fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回", color = PaperWhite) }
            Spacer(Modifier.weight(1f))
            if (own && user.value != null) {
                TextButton(onClick = { shareNotice.value = ""; shareSheet.value = true }, modifier = Modifier.testTag("server-creator-share")) { Text("分享主页", color = PaperWhite) }
            }
            Box {
                TextButton(onClick = { if (needsLogin) onOpenLogin() else menu.value = true }, modifier = Modifier.testTag("server-creator-more")) { Text("更多", color = PaperWhite) }
                if (menu.value) {
                    Popup(
                        alignment = Alignment.TopEnd,
                        offset = IntOffset(0, with(LocalDensity.current) { 44.dp.roundToPx() }),
                        onDismissRequest = { menu.value = false },
                        properties = PopupProperties(focusable = true),
                    ) {
                        ServerCreatorMenuContent(
                            menu, own, refresh, confirmBlock, manageShare, confirmPublic, shareNotice, allowReshare, sharing, publicLikes, busy,
                            readCache, actionPending, error, scope, readKey, user, likes, shareSheet, pendingChannel, worksPager, server, creatorId,
                        )()
                    }
                }
            }
        }
        if (error.value.isNotBlank()) Text(error.value, Modifier.padding(horizontal = 12.dp), color = Coral, fontSize = 13.sp)
        val u = user.value
        if (u == null) {
            if (error.value.isBlank()) Text("正在加载…", Modifier.padding(24.dp), color = MutedWhite)
            return@Column
        }
        val displayed = if (tab.value == "喜欢") likes.value else worksPager.rows
        val content = ServerCreatorListContent(
            server, creatorId, u, sharing, own, busy, readCache, actionPending, error, scope, readKey, user, likes, shareSheet, manageShare,
            pendingChannel, shareNotice, worksPager, profileReads, allowReshare, publicLikes, tab, displayed, onOpenWork,
        )
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) { content(this) }
    }
    if (confirmBlock.value) {
        AlertDialog(
            onDismissRequest = { confirmBlock.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmBlock.value = false
                        serverCreatorAction(scope, busy, readCache, actionPending, error, readKey, worksPager, user, likes, sharing, shareSheet, manageShare, pendingChannel, shareNotice) {
                            blockCreatorRelation(server, encoded, onBack)
                        }
                    },
                    modifier = Modifier.testTag("server-creator-block"),
                ) { Text("拉黑", color = Coral) }
            },
            dismissButton = { TextButton(onClick = { confirmBlock.value = false }) { Text("取消") } },
            title = { Text("拉黑该用户？") },
            text = { Text("拉黑后将看不到对方的作品，对方也无法关注你或与你互动。") },
        )
    }
    if (shareSheet.value || manageShare.value) {
        ServerCreatorShareSheet(
            creatorId, own, busy, shareNotice, readCache, actionPending, error, scope, readKey, user, likes, sharing, shareSheet, manageShare,
            pendingChannel, worksPager, server, allowReshare, publicLikes, confirmPublic, refresh,
        )
    }
}

/**
 * The creator's tile as the creator page calls it: creator for asset and onOpen for onClick, with
 * testTag on the tile. showPrice and editable are accepted and unused: the tile draws neither a
 * price nor an edit mark.
 */
@Composable
internal fun ProfileCloudAssetTile(
    creator: JSONObject,
    @Suppress("UNUSED_PARAMETER") showPrice: Boolean,
    modifier: Modifier,
    testTag: String,
    @Suppress("UNUSED_PARAMETER") editable: Boolean,
    onOpen: () -> Unit,
) = ProfileCloudAssetTile(creator, isPublished = false, onClick = onOpen, modifier = modifier.testTag(testTag))

/**
 * Runs one creator-page action at a time: [actionPending] is held while [block] runs. A failure
 * shows in [error] while the page's account is current; after an account change the page drops
 * what it showed for the old account (creator, likes, sharing, share panels and notice).
 */
internal fun serverCreatorAction(
    scope: CoroutineScope, busy: State<Boolean>, readCache: ServerReadCache, actionPending: MutableState<Boolean>, error: MutableState<String>,
    readKey: String, worksPager: ServerPagedRows, user: MutableState<JSONObject?>, likes: MutableState<List<JSONObject>>,
    sharing: MutableState<JSONObject?>, shareSheet: MutableState<Boolean>, manageShare: MutableState<Boolean>, pendingChannel: MutableState<String>,
    shareNotice: MutableState<String>, block: suspend () -> Unit,
) {
    if (busy.value || actionPending.value) return
    actionPending.value = true
    error.value = ""
    scope.launch {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (ownerCurrent(readCache)) {
                error.value = failure.message ?: "操作失败，请重试"
            } else {
                worksPager.cancel()
                user.value = null
                likes.value = emptyList()
                sharing.value = null
                shareNotice.value = ""
                closeShare(shareSheet, manageShare, pendingChannel)
            }
        } finally {
            actionPending.value = false
        }
    }
}

/** Writes to creators' relations run one at a time, so two pages never send crossing follows. */
private val profileWrites = Mutex()

internal suspend fun profileWrite(block: suspend () -> Unit) = profileWrites.withLock { block() }

/**
 * Reads creator [id] into [user] (with "following" as the viewer's follow flag), the sharing state
 * into [sharing] (the owner's own settings, or for others whether their likes are public; stats
 * hold the followers, following and likes counts) and the works the creator liked into [likes],
 * which the server lists to others only where the creator made them public. Reads of one page run
 * one at a time; a result for an account that is no longer current is dropped.
 */
internal suspend fun reloadCreator(
    profileReads: Mutex, session: ServerSession, id: String, readCache: ServerReadCache, readKey: String, sharing: MutableState<JSONObject?>,
    user: MutableState<JSONObject?>, likes: MutableState<List<JSONObject>>, allowReshare: MutableState<Boolean>, publicLikes: MutableState<Boolean>,
) = profileReads.withLock {
    val encoded = URLEncoder.encode(id, Charsets.UTF_8.name())
    val profile = JSONObject(session.request("/api/client/creators/$encoded"))
    val liked = JSONObject(session.request("/api/client/creators/$encoded/likes"))
    val shared = if (id == session.profile?.optString("id")) session.creatorSharing(id) else JSONObject().put("publicLikes", liked.optBoolean("publicLikes"))
    check(ownerCurrent(readCache)) { "账号已改变，请重新操作" }
    val stats = (shared.optJSONObject("stats") ?: JSONObject())
        .put("followers", profile.optLong("followers")).put("following", profile.optLong("following")).put("likes", profile.optLong("likes"))
    val loaded = JSONObject(profile.toString()).put("following", profile.optBoolean("followed"))
    readCache.put(readKey, loaded.toString())
    user.value = loaded
    sharing.value = shared.put("stats", stats)
    likes.value = objects(liked.optJSONArray("items") ?: JSONArray())
    allowReshare.value = shared.optBoolean("allowProfileReshare")
    publicLikes.value = shared.optBoolean("publicLikes")
}
