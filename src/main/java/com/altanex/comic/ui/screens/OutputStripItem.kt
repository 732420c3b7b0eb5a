/*
 * Renders a centered, horizontally scrollable row of 62 dp thumbnails for the given outputs.
 * Tapping one writes its position into selectedIndex, and long-pressing writes the item into
 * deleteTarget. Both gestures are disabled while exporting is true. The caller owns all three
 * states and decides what selection or deletion does.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.theme.cyan

@Composable
internal fun OutputStrip(
    outputs: List<LocalAsset>,
    selected: LocalAsset,
    selectedIndex: MutableIntState,
    exporting: MutableState<Boolean>,
    deleteTarget: MutableState<LocalAsset?>
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            outputs.forEachIndexed { index, item ->
                Box(
                    Modifier
                        .size(62.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(if (item == selected) 2.dp else 0.dp, if (item == selected) cyan else Color.Transparent, RoundedCornerShape(8.dp))
                        .combinedClickable(enabled = !exporting.value, onLongClick = { deleteTarget.value = item }) { selectedIndex.intValue = index },
                    contentAlignment = Alignment.TopStart
                ) { AssetPreview(item, Modifier.fillMaxSize()) }
            }
        }
    }
}
