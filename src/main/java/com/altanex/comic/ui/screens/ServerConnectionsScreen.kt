/*
 * Two Compose screens that show a logged-in user's social relations from the server session: a
 * tabbed list of follows, fans and blocked users, and a page of recent updates plus followed
 * creators. Both screens follow the same load cycle. A LaunchedEffect seeds or reads from a
 * per-session read cache, fetches JSON through the session, and writes state only while that cache
 * is still current. On errors that invalidate the snapshot, it drops both the shown rows and the
 * cached entries. A retry counter and a resume revision restart the effect, and a successful
 * follow or block change on the first screen bumps retry so the list reloads.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DesignSample
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows one tab at a time from a single relations list. Each row's "kind" field decides its tab,
 * and row buttons run follow, unfollow or unblock mutations.
 */
@Composable
fun ServerConnectionsScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onCreator: (String) -> Unit,
    initialTab: String = "关注"
) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    var retry by remember { mutableIntStateOf(0) }
    // Identity of the current read snapshot as server, profile id and cache epoch. A change of
    // account, server or epoch resets the saved tab and restarts loading.
    val cacheKey = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}"
    val cache = rememberServerReadCache(session)
    // Seeded from any cached "connections" rows, so the last snapshot appears before the network
    // answers.
    var rows by remember(cache) {
        mutableStateOf<List<JSONObject>>(cache.readRows("connections") ?: emptyList())
    }
    // Already true when a cached entry exists, so the empty state can show without waiting for a
    // fetch.
    var loaded by remember(cache) { mutableStateOf(cache.get("connections") != null) }
    // Matched by substring, so "我的粉丝" selects FAN just as "粉丝" does. Anything without "粉丝" or
    // "黑名单" falls back to FOLLOW.
    var tab by rememberSaveable(cacheKey, initialTab) {
        mutableStateOf(
            when {
                initialTab.contains("粉丝") -> "FAN"
                initialTab.contains("黑名单") -> "BLOCK"
                else -> "FOLLOW"
            }
        )
    }
    var busy by remember(cache) { mutableStateOf(false) }
    var message by remember(cache) { mutableStateOf("") }
    val resumeRevision = rememberServerResumeRevision()
    // Reruns on a manual retry, a new cache, a new snapshot key or a new resume revision. When
    // logged out it returns before touching busy or message.
    LaunchedEffect(retry, cache, cacheKey, resumeRevision) {
        if (!session.loggedIn) return@LaunchedEffect
        busy = true
        message = ""
        try {
            val body = session.request("/api/client/relations/details")
            val fresh = JSONArray(body).objects()
            // Stops here if the effect was cancelled while the request ran, so a stale response
            // never reaches rows.
            currentCoroutineContext().ensureActive()
            // Results are dropped once the read cache has been replaced
            if (cache.isCurrent()) {
                rows = fresh
                loaded = true
                cache.saveRows("connections", fresh)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            if (cache.isCurrent()) {
                // Only snapshot-invalidating errors clear rows and the cached entry. Other errors
                // keep the previous rows on screen and only show the message.
                if (error.invalidatesReadSnapshot()) {
                    rows = emptyList()
                    loaded = false
                    cache.remove("connections")
                }
                message = error.message ?: "加载失败"
            }
        } finally {
            // Only a still-active effect on the current cache clears busy. A newer load owns the
            // flag otherwise.
            currentCoroutineContext().ensureActive()
            if (cache.isCurrent()) busy = false
        }
    }
    val currentTab = tab
    val titleText = when (currentTab) {
        "FAN" -> "我的粉丝"
        "BLOCK" -> "黑名单"
        else -> "我的关注"
    }
    // One server list feeds every tab. Duplicates of an id keep their first occurrence, which also
    // keeps the LazyColumn keys unique.
    val visible = rows.filter { it.optString("kind") == currentTab }.distinctBy { it.optString("id") }
    // Lets the fan tab know which fans are already followed back, deciding between FOLLOW and
    // UNFOLLOW.
    val followedIds = rows.filter { it.optString("kind") == "FOLLOW" }.map { it.optString("id") }.toSet()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("server-connections-screen")
    ) {
        Box(modifier = Modifier.padding(vertical = 7.dp)) {
            DetailTopBar(title = titleText, onBack = onBack)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .selectableGroup()
                .testTag("server-connections-tabs")
        ) {
            listOf("FOLLOW" to "关注", "FAN" to "粉丝", "BLOCK" to "黑名单").forEach { (value, label) ->
                val selected = currentTab == value
                // Remembered per tab value so each tab keeps its own interaction source across
                // recompositions. Indication is null, so tabs draw no ripple.
                val interactionSource = remember(value) { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .selectable(
                            selected = selected,
                            interactionSource = interactionSource,
                            indication = null,
                            role = Role.Tab,
                            onClick = { tab = value }
                        )
                        .padding(vertical = 12.dp)
                        .testTag("server-connections-tab-$value"),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        label,
                        color = if (selected) paperWhite else mutedWhite,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                    Spacer(Modifier.height(7.dp))
                    // The indicator is always laid out. Unselected tabs use a fully transparent
                    // gradient, so the row height stays the same when switching.
                    Box(
                        modifier = Modifier
                            .width(30.dp)
                            .height(3.dp)
                            .background(
                                Brush.horizontalGradient(listOf(Color.Transparent, if (selected) cyan else Color.Transparent)),
                                RoundedCornerShape(3.dp)
                            )
                    )
                }
            }
        }
        // Logged-out users see only the login button, with no message, empty state or list.
        if (!session.loggedIn) {
            ProActionButton(text = "登录后查看", onClick = onLogin)
        } else {
            if (message.isNotBlank()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(message, color = coral)
                    TextButton(onClick = { retry++ }) { Text("重试") }
                }
            }
            // The empty state needs a finished load, no rows for this tab, no request in flight
            // and no error, so it never flashes during loading or alongside a failure.
            if (loaded && visible.isEmpty() && !busy && message.isBlank()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 175.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only the fan tab has its own artwork. Follow and block tabs share
                    // "follow_empty".
                    DesignSample(
                        key = if (currentTab == "FAN") "fans_empty" else "follow_empty",
                        modifier = Modifier.width(190.dp).height(116.dp)
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        when (currentTab) {
                            "FOLLOW" -> "暂无关注"
                            "FAN" -> "暂无数据"
                            else -> "暂无黑名单用户"
                        },
                        color = Color(0xFF373743),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 21.sp
                    )
                }
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .testTag("server-connections-list"),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // getString requires every row to carry an "id", unlike the optString reads
                // elsewhere.
                items(visible.size, key = { visible[it].getString("id") }) { index ->
                    val row = visible[index]
                    // Any stored non-null value is turned into text, and a blank result becomes
                    // null before it reaches socialMutation.
                    val targetVersion = row.opt("targetVersion")?.takeIf { it != JSONObject.NULL }?.toString()
                        ?.takeIf { it.isNotBlank() }
                    ConnectionRow(
                        actorName = row.optString("actorName"),
                        userId = row.optString("id"),
                        avatarGradientIndex = index,
                        kind = currentTab,
                        onOpen = { onCreator(row.optString("id")) },
                        onPrimary = {
                            scope.launch {
                                // Example: on BLOCK every row sends UNBLOCK. On FOLLOW every row
                                // is in followedIds, so UNFOLLOW. On FAN a fan with id "7" sends
                                // UNFOLLOW only if a FOLLOW row with id "7" exists.
                                val relation = if (currentTab == "BLOCK") "UNBLOCK"
                                else if (row.optString("id") in followedIds) "UNFOLLOW" else "FOLLOW"
                                busy = true
                                try {
                                    session.socialMutation(row.optString("id"), relation, targetVersion)
                                    // A successful change bumps retry, which restarts the load
                                    // effect and refetches all relations.
                                    retry++
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    // The error stays visible until the next load clears message.
                                    message = error.message ?: "操作失败"
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy && session.loggedIn
                    )
                    // Dividers only go between rows, never after the last one.
                    if (index < visible.lastIndex) {
                        HorizontalDivider(modifier = Modifier.padding(start = 98.dp), color = Color(0xFF29303A))
                    }
                }
            }
        }
    }
}

/**
 * Shows up to four recent updates and six followed creators. Each list is read from the cache
 * first and fetched only when its cached copy is empty.
 */
@Composable
fun ServerFollowingScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onCreator: (String) -> Unit,
    onComic: (String) -> Unit
) {
    val context = LocalContext.current
    // Remembered per context so recompositions reuse one session lookup.
    val session = remember(context) { ServerSession.get(context) }
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var updates by remember { mutableStateOf(listOf<ComicItem>()) }
    var creators by remember { mutableStateOf(listOf<ComicItem>()) }
    var retry by remember { mutableIntStateOf(0) }
    val cache = rememberServerReadCache(session)
    var message by remember(cache) { mutableStateOf("") }
    val resumeRevision = rememberServerResumeRevision()
    // When logged out, loading is cleared and nothing is fetched. The page then shows only
    // headings and the login button.
    LaunchedEffect(cache, retry, resumeRevision) {
        if (!session.loggedIn) {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        message = ""
        try {
            // A missing cache entry is treated like an empty list.
            val cachedUpdates = readObjects(cache, "following.updates") ?: emptyList<JSONObject>()
            val cachedCreators = readObjects(cache, "following.creators") ?: emptyList<JSONObject>()
            // Only an empty cached list triggers a request, so a user who truly follows nothing
            // refetches on every run. The updates request finishes before the creators request
            // starts.
            val freshUpdates = cachedUpdates.ifEmpty {
                // The fresh list is saved to the cache before the isCurrent check below, so it is
                // stored even if the screen then discards it.
                JSONObject(session.request("/api/client/follows/updates?limit=30")).getJSONObject("data")
                    .optJSONArray("items").objects().also { saveObjects(cache, "following.updates", it) }
            }
            val freshCreators = cachedCreators.ifEmpty {
                JSONObject(session.request("/api/client/follows/creators")).getJSONObject("data")
                    .optJSONArray("creators").objects().also { saveObjects(cache, "following.creators", it) }
            }
            // A cancelled effect stops here instead of publishing results.
            currentCoroutineContext().ensureActive()
            if (cache.isCurrent()) {
                updates = freshUpdates.map(::comicFromRaw)
                creators = freshCreators.map(::comicFromRaw)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            if (cache.isCurrent()) {
                // Same rule as the connections screen: only snapshot-invalidating errors drop both
                // lists and their cached entries. Other errors keep what is shown.
                if (error.invalidatesReadSnapshot()) {
                    updates = emptyList()
                    creators = emptyList()
                    cache.remove("following.updates")
                    cache.remove("following.creators")
                }
                message = error.message ?: "关注加载失败"
            }
        } finally {
            // Loading is cleared only by a still-active effect whose cache is current.
            currentCoroutineContext().ensureActive()
            if (cache.isCurrent()) loading = false
        }
    }
    ServerTabTitlePage("我的关注", onBack) {
        // The loading label is hidden when logged out, because the effect never starts a load
        // then.
        if (loading && session.loggedIn) ServerStateLabel("正在加载关注")
        if (message.isNotBlank()) ServerErrorTextBlock(message, retry = { retry++ })
        Text("最近更新", color = paperWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
        // The request asks for up to 30 updates, but only the first four are drawn.
        updates.take(4).forEach { comic ->
            FollowUpdateRow(comic, onComic)
        }
        Text("关注创作者", color = paperWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 9.dp))
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(top = 7.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            // The index goes to the card along with callbacks that open the creator and the comic,
            // both by comic.id.
            creators.take(6).forEachIndexed { index, comic ->
                ServerCreatorCard(comic, index, { onCreator(comic.id) }, { onComic(comic.id) })
            }
        }
        if (!session.loggedIn) ProActionButton("登录后查看", onLogin)
    }
}
