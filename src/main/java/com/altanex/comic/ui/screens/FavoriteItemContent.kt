/*
 * Draws one cell of a favorites lazy grid, called with the item scope and an index. Each entry is
 * shown either as a local work tile or as a server media card. The shared MutableState flags go to
 * the open, remove and select actions so they can report progress, selection and failure back to
 * the screen, and busy also switches off the cloud remove button.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.theme.InkSurface

/**
 * The constructor arguments are captured once, and items must contain every index the grid passes
 * in.
 */
internal class FavoriteItemContent(
    private val items: List<FavoriteAssetEntry>,
    private val workspace: LocalWorkspace,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
    private val onOpenLocal: (LocalAsset) -> Unit,
    private val busy: MutableState<Boolean>,
    private val removing: MutableState<Boolean>,
    private val selected: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        // A local entry takes priority: it is drawn and the method returns, so any cloud data on
        // the same entry is ignored. An entry with neither part draws nothing.
        entry.local?.let { work ->
            Box(Modifier.testTag("favorite-${entry.key}")) {
                val liked = work.id in workspace.likedWorks
                // Remembering the action lambdas keeps them the same object across recompositions.
                // Listing every captured value as a key rebuilds a lambda whenever one of those
                // values changes, so the action never runs with stale arguments.
                val openLocal = remember(origin, server, account, epoch, entry, work, workspace, onOpenLocal) {
                    { openLocalAction(entry, work, workspace, onOpenLocal, origin, server, account, epoch) }
                }
                val removeLocal = remember(busy, origin, server, account, epoch, removing, entry) {
                    { removeLocalAction(entry, busy, origin, server, account, epoch, removing) }
                }
                ProfileAssetTile(work, liked, Modifier.fillMaxWidth(), openLocal, removeLocal)
            }
            return
        }
        entry.cloud?.let { media ->
            val id = media.getString("id")
            // The keys are the MutableState objects themselves, not their values, so changing a
            // flag does not rebuild this lambda.
            val selectCloud = remember(media, origin, server, account, epoch, selected, error) {
                { selectCloudAction(media, origin, server, account, epoch, selected, error) }
            }
            Box(
                Modifier.fillMaxWidth()
                    .aspectRatio(0.75f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(InkSurface)
                    .testTag("favorite-media-$id")
                    .clickable(onClick = selectCloud),
            ) {
                // Preview switches to video mode when mime_type begins with "video/": "video/mp4"
                // gives true and "image/png" gives false.
                ServerMediaPreview(
                    id = id,
                    video = media.optString("mime_type").startsWith("video/"),
                    thumbnailEndpoint = usesLibraryPrivatePreview(media),
                    modifier = Modifier.fillMaxSize(),
                )
                val removeCloud = remember(origin, server, account, epoch, entry, removing) {
                    { removeCloudAction(entry, origin, server, account, epoch, removing) }
                }
                // A 32 dp badge in the top-left corner removes the favorite. Reading busy.value
                // here makes the badge recompose and turn unclickable while busy is true.
                Box(
                    Modifier.align(Alignment.TopStart)
                        .padding(4.dp)
                        .size(32.dp)
                        .clickable(enabled = !busy.value, onClick = removeCloud),
                    contentAlignment = Alignment.Center,
                ) {
                    LanhuFavoriteBadge("取消收藏 ${media.optString("filename")}")
                }
            }
        }
    }
}
