/*
 * Renders a scrolling grid of JSON work records inside a width-constrained box. The column count
 * comes from the width, the list is chunked into rows of that size, and each row splits its width
 * evenly by weight. Tapping a tile opens the work by its "id" string. Tapping the corner badge
 * only writes that id into removeId and leaves the removal to whoever observes that state. Scroll
 * state is keyed by the server and listPath, and the pager footer always comes last.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

// Grid of favorited works, laid out in rows sized to the available width, with a remove badge on each tile.
@Composable
private fun BoxWithConstraintsScope.ServerPostsGrid(
    server: ServerSession,
    listPath: String,
    displayed: List<JSONObject>,
    onOpenWork: (String) -> Unit,
    busy: Boolean,
    removeId: MutableState<String>,
    pager: ServerPagedRows,
    actionBusy: MutableState<Boolean>
) {
    // The 24.dp subtracted matches the 12.dp content padding on each side, so columns are sized to
    // the space tiles actually get.
    val columns = mediaColumnCount(maxWidth - 24.dp, 3)
    // Prefixing "posts:" to listPath gives each list path its own remembered scroll position on
    // the same server.
    LazyColumn(Modifier.fillMaxSize().testTag("server-favorites-grid"), state = rememberServerListState(server, "posts:" + listPath), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // For example, 7 works with 3 columns become rows of 3, 3 and 1; chunked throws if columns
        // is not positive.
        items(displayed.chunked(columns)) { rowWorks ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                rowWorks.forEach { work ->
                    Box(Modifier.weight(1f).aspectRatio(0.75f).clip(RoundedCornerShape(6.dp)).clickable(onClick = { onOpenWork(work.optString("id")) }), contentAlignment = Alignment.TopStart) {
                        ProfileCloudAssetTile(work, false, Modifier.fillMaxSize(), "server-favorite-work", serverAction = { onOpenWork(work.optString("id")) })
                        // The badge is declared after the tile, so it draws on top and takes taps
                        // in its 22.dp corner before the tile's own click; it ignores taps while
                        // busy.
                        Box(Modifier.align(Alignment.TopStart).padding(4.dp).size(22.dp).clickable(enabled = !busy, onClick = { removeId.value = work.optString("id") }), contentAlignment = Alignment.Center) {
                            LanhuFavoriteBadge("取消收藏 ${label(work, "title")}")
                        }
                    }
                }
                // Pads a short last row so its tiles keep the same width as full rows.
                repeat(columns - rowWorks.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The footer is a single trailing item after all rows.
        item { ServerPostsFooter(pager, actionBusy) }
    }
}
