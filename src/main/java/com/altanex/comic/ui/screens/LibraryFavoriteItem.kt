/*
 * Renders one cell of a lazy grid of library favorites: a 3:4 rounded tile showing a local or
 * server preview, topped by a selection circle while managing or a favorite badge otherwise, plus
 * a play badge for videos. The class holds the list, session and shared mutable states, and its
 * invoke extension is called once per grid index. Because the tile reads selected and busy through
 * MutableState, changes to either recompose it. Click handling goes to a LibraryFavoriteClick
 * built per favorite and cached with remember.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.VideoPlayBadge
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.paperWhite

/**
 * Every cell shares these fields; selected, message and busy are MutableState, so a write from any
 * cell or from the caller recomposes the cells that read them.
 */
class LibraryFavoriteItem(
    private val items: List<LibraryFavorite>,
    private val owner: String?,
    private val server: ServerSession?,
    private val managing: Boolean,
    private val selected: MutableState<Set<String>>,
    private val onOpenPost: (LibraryFavorite) -> Unit,
    private val workspace: LocalWorkspace?,
    private val message: MutableState<String?>,
    private val onOpenLocal: (LibraryFavorite) -> Unit,
    private val onOpenCloud: (LibraryFavorite) -> Unit,
    private val busy: MutableState<Boolean>
) {
    /**
     * Must run inside a LazyGridItemScope with i inside the bounds of items, since items[i] throws
     * for an index out of range.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(i: Int) {
        val favorite = items[i]
        // The handler is rebuilt only when one of these keys changes. For example, switching
        // managing from false to true creates a new LibraryFavoriteClick for each visible tile.
        // busy is not a key because it is read only by clickable's enabled flag below.
        val onClick = remember(
            owner,
            server,
            managing,
            selected,
            onOpenPost,
            workspace,
            message,
            onOpenLocal,
            onOpenCloud,
            favorite
        ) {
            LibraryFavoriteClick(
                favorite,
                managing,
                onOpenCloud,
                owner,
                server,
                selected,
                onOpenPost,
                workspace,
                onOpenLocal,
                message
            )
        }
        // aspectRatio 0.75 makes height = width / 0.75, so a 120dp-wide cell is 160dp tall. clip
        // comes before clickable so the ripple stays inside the rounded corners, and the test tag
        // is unique per favorite key.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(6.dp))
                .testTag("favorite-${favorite.key}")
                .clickable(enabled = !busy.value, onClick = onClick),
            contentAlignment = Alignment.TopStart
        ) {
            // A non-null local asset takes precedence. Otherwise the server preview is used, and
            // privateAsset is true only when asset, its cloud part and usesLibraryPrivatePreview()
            // are all present and true, because a null anywhere in the chain compares unequal to
            // true.
            if (favorite.local != null) AssetPreview(
                favorite.local!!,
                Modifier.fillMaxSize()
            )
            else ServerMediaPreview(
                favorite.mediaId,
                favorite.video,
                Modifier.fillMaxSize(),
                privateAsset = favorite.asset?.cloud?.usesLibraryPrivatePreview() == true
            )
            // The circle fills cyan only when the key is in the selected set, and as a Set each
            // key counts once. Outside managing mode the favorite badge takes the same corner.
            if (managing) Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(5.dp)
                    .size(16.dp)
                    .background(
                        if (selected.value.contains(favorite.key)) cyan else Color.Transparent,
                        CircleShape
                    )
                    .border(1.dp, paperWhite, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The check mark follows the same membership test, so the fill and the icon always
                // appear together.
                if (selected.value.contains(favorite.key)) Icon(
                    Icons.Outlined.Check,
                    contentDescription = "已选中",
                    Modifier.size(12.dp),
                    tint = inkBlack
                )
            } else Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .size(22.dp)
            ) { LanhuFavoriteBadge("已收藏") }
            // The video badge sits at the top end, so it never overlaps the top-start selection
            // circle or favorite badge.
            if (favorite.video) VideoPlayBadge(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp),
                size = 19.dp,
                description = "视频"
            )
        }
    }
}
