/*
 * Draws one entry of a lazy list of chosen gallery media, picked by index from the shared list. An
 * 80 by 92 dp frame holds an 80 dp thumbnail pinned to its bottom and a 48 dp touch area pinned to
 * its top end. Preview taps go to onPreview, and taps on the small close badge go to onToggle.
 * Both stop responding while busy is true, and repository and refreshKey are only passed through
 * to the thumbnail.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryMediaRepository
import com.altanex.comic.model.mediaTimeLabel
import com.altanex.comic.ui.theme.paperWhite

// Item content of the selected-media row: a thumbnail with a preview click and a remove toggle.
@Composable
internal fun LazyItemScope.GalleryPickerItemContent(
    items: List<GalleryMedia>,
    busy: Boolean,
    onPreview: (GalleryMedia) -> Unit,
    onToggle: (GalleryMedia) -> Unit,
    repository: GalleryMediaRepository,
    refreshKey: Int,
    index: Int
) {
    // Throws if index is outside items, so the caller must pass an index taken from this same
    // list.
    val item = items[index]

    // The extra 12 dp of height above the 80 dp thumbnail lets the 48 dp close touch area reach
    // past the image's top edge.
    Box(
        modifier = Modifier
            .width(80.dp)
            .height(92.dp)
    ) {
        // The test tag embeds selectionKey, so each selected item gets its own tag.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(80.dp)
                .clip(RoundedCornerShape(5.dp))
                .clickable(enabled = !busy, onClick = { onPreview(item) })
                .semantics(
                    mergeDescendants = false,
                    properties = {
                        selectedPreviewSemantics(item)
                    }
                )
                .testTag("gallery-selected-preview-${item.selectionKey}")
        ) {
            GalleryThumbnail(
                item = item,
                repository = repository,
                refreshKey = refreshKey,
                modifier = Modifier.fillMaxSize()
            )
            // Only videos get the duration label, which is drawn over the thumbnail's bottom-left
            // corner.
            if (item.video) {
                Text(
                    text = mediaTimeLabel(item.durationMs),
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .background(Color.Black.copy(alpha = 0.50f), RoundedCornerShape(20.dp))
                        .padding(horizontal = 5.dp),
                    color = paperWhite,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 15.sp
                )
            }
        }
        // This box is declared after the preview box, so it draws on top and takes taps where the
        // two overlap at the thumbnail's top-right corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(48.dp)
                .clickable(enabled = !busy, role = Role.Button, onClick = { onToggle(item) })
                .semantics(
                    mergeDescendants = false,
                    properties = {
                        toggleSemantics(item)
                    }
                ),
            contentAlignment = Alignment.TopEnd
        ) {
            // The 15 dp badge sits at y 14–29 because of the 14 dp top padding, and at x 63–78 in
            // the 80 dp frame because of the 2 dp end padding.
            Box(
                modifier = Modifier
                    .padding(top = 14.dp, end = 2.dp)
                    .size(15.dp)
                    .background(Color.Black.copy(alpha = 0.50f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon adds no description of its own, so the button's semantics come from the
                // enclosing clickable box.
                Icon(
                    Icons.Rounded.Close,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = paperWhite
                )
            }
        }
    }
}
