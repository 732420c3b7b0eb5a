/*
 * Pieces of the connections and following pages: a relation row and its follow action, the
 * followed-creator card and the following-updates row (both built from server rows through
 * ComicItem), the titled page they sit in, its state and error lines, and the read-cache
 * helpers for lists of objects.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** A relation row of the connections list, as the server sends it. */
typealias ServerRelationItem = JSONObject

/** A work or creator shown on the following page. */
data class ComicItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val mediaId: String,
)

/**
 * Reads a following-page row: a post (with "post_id") shows its title, author and media; a
 * creator shows its nickname, bio and avatar.
 */
fun comicFromRaw(raw: JSONObject): ComicItem =
    if (raw.has("post_id")) {
        ComicItem(raw.optString("id"), raw.optString("title"), raw.optString("nickname"), raw.optString("media_id"))
    } else {
        ComicItem(
            raw.optString("id"),
            raw.optString("nickname"),
            raw.optString("bio"),
            raw.optString("avatar_url").takeIf { it.startsWith("/api/client/media/") }?.substringAfterLast('/').orEmpty(),
        )
    }

/** The text of key in row, or "" when it is missing or null. */
@JvmName("labelOf")
internal fun label(row: JSONObject, key: String): String = row.label(key)

/** The text of key, or "" when it is missing or null. */
internal fun JSONObject.label(key: String): String = if (isNull(key)) "" else optString(key)

/** Reads a list of objects saved under key, or null when none is held. */
internal fun readObjects(cache: ServerReadCache, key: String): List<JSONObject>? =
    cache.get(key)?.let { text -> JSONArray(text).let { array -> List(array.length()) { array.getJSONObject(it) } } }

/** Saves a list of objects under key. */
internal fun saveObjects(cache: ServerReadCache, key: String, rows: List<JSONObject>) {
    cache.put(key, JSONArray(rows).toString())
}

/** One row of the connections list: avatar, name, and the follow / unfollow / unblock button. */
@Composable
fun ConnectionRow(
    actorName: String,
    userId: String,
    avatarGradientIndex: Int,
    kind: String,
    onOpen: () -> Unit,
    onPrimary: () -> Unit,
    enabled: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp)
            .clickable(enabled = kind != "BLOCK", onClick = onOpen)
            .padding(horizontal = 24.dp)
            .testTag("connection-row-$userId"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(50.dp).clip(CircleShape).background(if (avatarGradientIndex % 2 == 0) inkSurface else cyan.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(actorName.take(1).ifBlank { "?" }, color = paperWhite, fontSize = 18.sp)
        }
        Text(
            actorName.ifBlank { "用户" },
            Modifier.weight(1f).padding(horizontal = 12.dp),
            color = paperWhite,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val text = when (kind) {
            "BLOCK" -> "解除拉黑"
            "FAN" -> "回关"
            else -> "取消关注"
        }
        Box(
            Modifier
                .border(0.5.dp, if (enabled) cyan else mutedWhite, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .clickable(enabled = enabled, onClick = onPrimary)
                .padding(horizontal = 14.dp, vertical = 5.dp)
                .testTag("connection-primary-$userId"),
        ) {
            Text(text, color = if (enabled) cyan else mutedWhite, fontSize = 13.sp)
        }
    }
}

/**
 * The follow button of a relation list row: unblocks in the blocked list, follows otherwise, then
 * drops the cached list and asks for a reload.
 */
internal class ServerConnectionFollowAction(
    private val relationFilter: MutableState<String>,
    private val isFollowing: Boolean,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val cache: ServerReadCache,
    private val server: ServerSession,
    private val creatorId: String,
    private val key: String,
    private val refreshRelations: MutableIntState,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val blocked = relationFilter.value == "BLOCK"
        if (busy.value || (!blocked && isFollowing)) return
        busy.value = true
        message.value = null
        scope.launch {
            try {
                server.socialMutation(creatorId, if (blocked) "UNBLOCK" else "FOLLOW", null)
                cache.remove(key)
                refreshRelations.intValue += 1
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message.value = error.message ?: "操作失败"
            } finally {
                busy.value = false
            }
        }
    }
}

/** A titled page with a back action and a scrolling column of content. */
@Composable
fun ServerTabTitlePage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(vertical = 7.dp)) { DetailTopBar(title = title, onBack = onBack) }
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            content = content,
        )
    }
}

/** A muted one-line state, such as loading. */
@Composable
fun ServerStateLabel(text: String) {
    Text(text, Modifier.padding(vertical = 8.dp), color = mutedWhite, fontSize = 13.sp)
}

/** An error line with a retry action. */
@Composable
fun ServerErrorTextBlock(message: String, retry: () -> Unit) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(message, color = coral, fontSize = 13.sp)
        TextButton(onClick = retry) { Text("重试") }
    }
}

/** One recent work of a followed creator. */
@Composable
fun FollowUpdateRow(comic: ComicItem, onComic: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onComic(comic.id) }
            .padding(vertical = 7.dp)
            .testTag("follow-update-${comic.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(inkSurface)) {
            if (comic.mediaId.isNotBlank()) ServerMediaPreview(comic.mediaId, false, Modifier.fillMaxSize())
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(comic.title.ifBlank { "作品" }, color = paperWhite, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(comic.subtitle, color = mutedWhite, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A followed creator: avatar and name, opening the creator; a second action opens their works. */
@Composable
fun ServerCreatorCard(comic: ComicItem, index: Int, onOpen: () -> Unit, onComic: () -> Unit) {
    Column(
        Modifier.width(72.dp).clickable(onClick = onOpen).testTag("followed-creator-$index"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(inkSurface), contentAlignment = Alignment.Center) {
            if (comic.mediaId.isNotBlank()) ServerMediaPreview(comic.mediaId, false, Modifier.fillMaxSize())
            else Text(comic.title.take(1), color = paperWhite, fontSize = 18.sp)
        }
        Text(comic.title, color = paperWhite, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("作品 ›", Modifier.clickable(onClick = onComic), color = cyan, fontSize = 11.sp)
    }
}
