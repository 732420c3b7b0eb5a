/*
 * Draws one square cell of a lazy gallery grid for the media at the given index. It looks up the
 * item, finds its place in the selection list by selection key, and checks with
 * gallerySelectionError whether an unselected item could still be added. It then stacks a
 * thumbnail, a dimming layer, a selection border, a video duration label and a numbered badge. A
 * tap toggles selection and a long press opens a preview, and both are off while busy.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryMediaRepository
import com.altanex.comic.media.GalleryPickerConfig
import com.altanex.comic.media.gallerySelectionError
import com.altanex.comic.model.mediaTimeLabel
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.paperWhite

/**
 * Acts as the grid's item-content lambda. The index goes straight into items, so an index outside
 * the list throws.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class GalleryMediaGridItem(
    private val items: List<GalleryMedia>,
    private val selected: List<GalleryMedia>,
    private val config: GalleryPickerConfig,
    private val history: List<GalleryMedia>,
    private val busy: Boolean,
    private val onPreview: (GalleryMedia) -> Unit,
    private val onToggle: (GalleryMedia) -> Unit,
    private val repository: GalleryMediaRepository,
    private val refreshKey: Int,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Matches on selectionKey rather than object identity and gives -1 when the item is not
        // selected. For example, an item third in selected gives 2.
        val selectedIndex = selected.indexOfFirst { it.selectionKey == item.selectionKey }
        // Unselected items that can no longer be added are dimmed.
        val disabled = selectedIndex < 0 && gallerySelectionError(config, selected, item, history) != null
        val cornerRadius = 5.dp
        // Remembered per callback and item, so recompositions reuse the same handler objects until
        // either input changes.
        val previewClick = remember(onPreview, item) { GalleryMediaPreviewClick(onPreview, item) }
        val toggleClick = remember(onToggle, item) { GalleryMediaToggleClick(onToggle, item) }
        val mediaSemantics = remember(item) { GalleryMediaSemantics(item) }
        // aspectRatio(1f) makes the cell square. The clip comes before the clickable and every
        // layer, so all later drawing stays inside the rounded corners.
        Box(
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(cornerRadius))
                    .combinedClickable(
                        enabled = !busy,
                        onLongClick = previewClick,
                        onClick = toggleClick,
                    ).semantics(mergeDescendants = false, properties = mediaSemantics)
                    .testTag("gallery-media-${item.uri}"),
            contentAlignment = Alignment.TopStart,
        ) {
            GalleryThumbnail(
                item = item,
                repository = repository,
                refreshKey = refreshKey,
                modifier = Modifier.fillMaxSize(),
            )
            // Children draw in order, so this overlay sits on top of the thumbnail it dims.
            if (disabled) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(Color(0xFF555555).copy(alpha = 0.7f)),
                )
            }
            // The border shows only for selected items, matching the -1 result above.
            if (selectedIndex >= 0) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .border(2.dp, cyan, RoundedCornerShape(cornerRadius)),
                )
            }
            // Only video items carry a duration label, anchored at the bottom-left corner.
            if (item.video) {
                Text(
                    text = mediaTimeLabel(item.durationMs),
                    modifier =
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(3.dp)
                            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                            .padding(horizontal = cornerRadius, vertical = 0.dp),
                    color = paperWhite,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.5.sp,
                )
            }
            // The badge is always composed and is drawn last, so it sits above every other layer.
            // Selected items pass their 1-based position, for example 2 becomes 3, and unselected
            // items pass 0.
            GallerySelectionBadge(
                index = selectedIndex + 1,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(cornerRadius),
            )
        }
    }
}
