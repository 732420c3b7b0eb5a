/*
 * The profile tab: the header (background, avatar, name, ID, bio, settings, membership banner),
 * the follower counters, the credits and favorites shortcuts, and my published or liked works in
 * two columns with a publish tile first. Works come from the server lists of ProfileWorkFeed; the
 * local workspace supplies them when no server is set.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The profile tab. onEditProfile opens the profile editor at a section ("" for its overview);
 * onConnections gets "粉丝", "关注" or "已获赞".
 */
@Composable
fun ProfileScreen(
    onLogin: () -> Unit,
    onEditProfile: (String) -> Unit,
    onSettings: () -> Unit,
    onMembership: () -> Unit,
    onConnections: (String) -> Unit,
    onCredits: () -> Unit,
    onFavorites: () -> Unit,
    onPublish: () -> Unit,
    onOpenCloudWork: (String) -> Unit,
    onOpenCloudVideo: (String, String) -> Unit,
    onOpenWork: (Int) -> Unit,
) {
    // LocalContext is read once here and passed down to the header; the local sessions below are
    // looked up once per context through remember, while ServerSession.get runs again on every
    // recomposition.
    val context = LocalContext.current
    val server = ServerSession.get(context)
    val virtual = remember(context) { VirtualSession.get(context) }
    val workspace = remember(context) { LocalWorkspace.get(context) }
    val profile = server.profile
    // With a server configured, only the server login counts; otherwise the local virtual session
    // decides whether the header shows a signed-in user.
    val loggedIn = if (server.enabled) server.loggedIn else virtual.loggedIn
    // A missing profile or a missing membership field both yield an empty tier.
    val tier = profile?.optString("membership").orEmpty()
    // Membership only applies in server mode: a blank tier or the literal "NONE" means no
    // membership, so a tier of "NONE" gives false and the banner invites the user to join.
    val isPro = server.enabled && tier.isNotBlank() && tier != "NONE"
    // rememberSaveable keeps the selected list across configuration changes; it starts on the
    // published works.
    var feed by rememberSaveable { mutableStateOf(ProfileWorkFeed.Published) }
    // Keyed like the loading effect, so switching server, profile, cache epoch or feed empties the
    // list at once instead of showing the previous feed's works until the new request returns.
    var works by remember(server.baseUrl, profile?.optString("id"), server.readCacheEpoch, feed) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Keyed on feed only, so an error from one list disappears when the user switches lists.
    var error by remember(feed) { mutableStateOf("") }
    // A counter whose only job is to restart the loading effect below; the retry button increments
    // it.
    var reload by remember { mutableStateOf(0) }
    // Any key change cancels the running request and starts a new one, so only the latest feed's
    // response is written to works.
    LaunchedEffect(server.baseUrl, profile?.optString("id"), server.readCacheEpoch, feed, reload) {
        // Local mode or a signed-out server leaves works empty; the local branch further down then
        // supplies the grid.
        if (!server.enabled || !server.loggedIn) return@LaunchedEffect
        // Clearing first makes the error row disappear while the new request runs.
        error = ""
        try {
            // The response body must be a top-level JSON array; anything else throws and is shown
            // as an error.
            val array = JSONArray(server.request(feed.path))
            // getJSONObject throws for a non-object element, which also ends in the error branch
            // and keeps the previous works.
            works = List(array.length()) { array.getJSONObject(it) }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that a key change or leaving the screen stops the
            // coroutine instead of being shown as a load error.
            throw exception
        } catch (exception: Exception) {
            // Exceptions without a message fall back to a generic load-failure text.
            error = exception.message ?: "作品加载失败"
        }
    }
    LazyColumn(Modifier.fillMaxSize().testTag("profile-screen")) {
        item {
            // ProfileHeaderItem returns item content, invoked here with the LazyItemScope
            // receiver.
            ProfileHeaderItem(
                isLoggedIn = loggedIn,
                displayName = if (server.enabled) profile?.optString("nickname").orEmpty() else virtual.nickname,
                accountId = if (server.enabled) server.uid else "172881",
                isPro = isPro,
                membershipTier = tier,
                virtualSession = virtual,
                server = server,
                topSafeArea = WindowInsets.statusBars,
                context = context,
                onLogin = onLogin,
                onProfile = { onEditProfile("") },
                onSettings = onSettings,
                onMembership = onMembership,
            )(this)
        }
        item { Spacer(Modifier.height(12.dp)) }
        // ProfileStatsItem also returns item content, passed directly as the item's content
        // lambda.
        item(content = ProfileStatsItem(server, workspace, onConnections))
        item { Spacer(Modifier.height(12.dp)) }
        // optInt gives 0 when the field is missing, and the Elvis operator gives 0 when there is
        // no profile.
        item { ProfileScreenItem(onCredits, onFavorites, profile?.optInt("credits") ?: 0) }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                // One text button per feed; the selected one is drawn in paperWhite and the others
                // in mutedWhite.
                ProfileWorkFeed.entries.forEach { entry ->
                    TextButton({ feed = entry }, Modifier.testTag("profile-feed-${entry.name}")) {
                        Text(entry.title, color = if (feed == entry) paperWhite else mutedWhite, fontSize = 15.sp)
                    }
                }
            }
        }
        // The error row appears only after a failed load; its retry button bumps reload and reruns
        // the request.
        if (error.isNotBlank()) item {
            Column(Modifier.padding(horizontal = 12.dp)) {
                Text(error, color = coral, fontSize = 12.sp)
                TextButton({ reload += 1 }) { Text("重试") }
            }
        }
        if (server.enabled) {
            // The publish tile leads the published list; null marks its place.
            val cells: List<JSONObject?> = if (feed == ProfileWorkFeed.Published && loggedIn) listOf(null) + works else works
            // Cells are paired into rows: 5 cells give rows of 2, 2 and 1.
            cells.chunked(2).forEach { row ->
                item {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A video mime type opens the video viewer with the feed's title; every
                        // other work opens the work screen by id.
                        row.forEach { work ->
                            if (work == null) ProfilePublishTile(Modifier.weight(1f), onPublish)
                            else ProfileCloudAssetTile(
                                asset = work,
                                isPublished = feed == ProfileWorkFeed.Published,
                                onClick = {
                                    val id = work.getString("id")
                                    if (work.label("mime_type").startsWith("video/")) onOpenCloudVideo(id, feed.title) else onOpenCloudWork(id)
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // A lone last cell gets an empty weighted partner, so it keeps half the
                        // width instead of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        } else {
            // In local mode the liked list is the non-deleted assets whose ids are in likedWorks;
            // the published list always starts with the publish tile, whether or not the user is
            // signed in.
            val assets: List<LocalAsset?> = if (feed == ProfileWorkFeed.Liked) workspace.assets.filter { it.id in workspace.likedWorks && !it.deleted }
            else listOf<LocalAsset?>(null) + workspace.assets.filter { it.published && !it.deleted }
            assets.chunked(2).forEach { row ->
                item {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { asset ->
                            if (asset == null) ProfilePublishTile(Modifier.weight(1f), onPublish)
                            else ProfileAssetTile(asset, asset.id in workspace.likedWorks, Modifier.weight(1f), { onOpenWork(asset.id) })
                        }
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/** The first tile of my works: publish a new one. */
@Composable
fun ProfilePublishTile(modifier: Modifier, onPublish: () -> Unit) {
    // The 0.75 aspect ratio matches the work tiles, so a row holding the publish tile lines up
    // with its neighbour.
    Box(
        modifier
            .aspectRatio(0.75f)
            .clip(RoundedCornerShape(10.dp))
            .border(0.5.dp, inkLine, RoundedCornerShape(10.dp))
            .clickable(onClick = onPublish)
            .testTag("profile-publish-tile"),
        contentAlignment = Alignment.Center,
    ) {
        Text("＋ 发布作品", color = mutedWhite, fontSize = 13.sp)
    }
}

/** A server work of my lists: its media, with the title below. */
@Composable
fun ProfileCloudAssetTile(asset: JSONObject, isPublished: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The test tag carries the work id; optString gives an empty id when the field is missing.
    Column(modifier.clickable(onClick = onClick).testTag("profile-cloud-${asset.optString("id")}")) {
        Box(Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(10.dp)).background(inkSurface)) {
            val mediaId = asset.label("media_id")
            // Without a media id the box stays an empty surface; the mime type decides between a
            // video and an image preview.
            if (mediaId.isNotBlank()) ServerMediaPreview(mediaId, asset.label("mime_type").startsWith("video/"), Modifier.fillMaxSize())
            // Like counts are shown only on the published list, reading 0 when the field is
            // missing.
            if (isPublished) Text("♥ ${asset.optInt("likes")}", Modifier.align(Alignment.BottomEnd).padding(6.dp), color = paperWhite, fontSize = 11.sp)
        }
        // A blank title falls back to a generic work label; long titles are cut to one line with
        // an ellipsis.
        Text(asset.label("title").ifBlank { "作品" }, Modifier.padding(top = 4.dp), color = paperWhite, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A local work of my lists, marked when I liked it; with onLike, the mark is a button for it. */
@Composable
fun ProfileAssetTile(asset: LocalAsset, liked: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit, onLike: (() -> Unit)? = null) {
    Column(modifier.clickable(onClick = onClick)) {
        Box(Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(10.dp)).background(inkSurface)) {
            AssetPreview(asset, Modifier.fillMaxSize())
            // The heart is coral when liked and white otherwise; clickable sits before padding, so
            // the padding is part of the touch area.
            if (liked || onLike != null) Text("♥", Modifier.align(Alignment.TopEnd).then(if (onLike != null) Modifier.clickable(onClick = onLike) else Modifier).padding(6.dp), color = if (liked) coral else paperWhite, fontSize = 12.sp)
        }
        Text(asset.title, Modifier.padding(top = 4.dp), color = paperWhite, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The membership strip under the profile header: my tier and expiry, or an invitation to join. */
@Composable
fun ProfileMembershipBanner(isPro: Boolean, tier: String, expiryText: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF2A2418))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("profile-membership-banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // A member sees the tier as returned by MembershipCatalog.normalize, and expiryText
            // below; a non-member gets the join prompt.
            Text(if (isPro) MembershipCatalog.normalize(tier) else "开通会员", color = Color(0xFFE4C47E), fontSize = 14.sp)
            Text(if (isPro) expiryText else "解锁更多创作权益", color = mutedWhite, fontSize = 11.sp)
        }
        // The trailing action text follows the same isPro split as the two lines beside it.
        Text(if (isPro) "查看 ›" else "立即开通 ›", color = cyan, fontSize = 12.sp)
    }
}
