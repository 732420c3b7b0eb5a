/*
 * Renders one favorites-grid cell as a 3:4 asset tile that opens the post, with a small corner
 * badge on top that triggers removal. The caller owns the removingPost and busy states, and busy
 * being true turns off the removal tap. Both click handlers are remembered so that recomposition
 * reuses them until a key value changes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

private class FavoriteGridItem(
    private val items: List<JSONObject>,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
    private val onOpenPost: (String) -> Unit,
    private val removingPost: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {

    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index must lie within items, or this throws, so the grid's item count has to match
        // items.size.
        val post = items[index]
        // With aspectRatio 0.75, height is width divided by 0.75, so a 120dp-wide cell is 160dp
        // tall.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f),
        ) {
            // The tile is drawn before the badge Box, so the badge sits on top and receives taps
            // within its 32dp corner.
            ProfileCloudAssetTile(
                asset = post,
                isPublished = false,
                modifier = Modifier.fillMaxSize(),
                onClick = remember(origin, server, account, epoch, onOpenPost, post) {
                    // The action is rebuilt only when origin, server, account, epoch, the callback
                    // or the post changes.
                    OpenPostAction(onOpenPost, post, origin, server, account, epoch)
                },
            )
            // Tap target in the top-start corner that removes the post from favorites
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .size(32.dp)
                    .clickable(
                        enabled = !busy.value,
                        onClick = remember(origin, server, account, epoch, removingPost, post) {
                            // removingPost is among the keys, so swapping the state holder also
                            // yields a new removal handler.
                            RemovePostAction(post, origin, server, account, epoch, removingPost)
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The badge label joins a fixed prefix with the post's title.
                LanhuFavoriteBadge("取消收藏 ${post.optString("title")}")
            }
        }
    }
}
