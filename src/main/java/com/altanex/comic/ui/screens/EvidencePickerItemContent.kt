/*
 * Renders one evidence-image thumbnail in a lazy list, with a round close badge that removes the
 * image. The item index selects a URI from items. The URI is shown through AssetPreview, and a
 * click on the badge sends values without that URI to onChange. The display reads items, while
 * removal and the badge label read values, so both lists should hold the same URIs.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.MutedWhite

private class EvidencePickerItemContent(
    val items: List<String>,
    val enabled: Boolean,
    val onChange: (List<String>) -> Unit,
    val values: List<String>
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this lookup throws.
        val uri = items[index]
        // The box is 70 by 65 dp and the preview is 65 dp square, so the extra 5 dp of width lets
        // the top-end badge overhang the image edge.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.size(70.dp, 65.dp).testTag("feedback-attachment"),
            contentAlignment = androidx.compose.ui.Alignment.TopStart
        ) {
            // The picked URI goes in as pageId, with id -1, so the preview follows the URI rather
            // than an asset id.
            AssetPreview(
                asset = LocalAsset(
                    id = -1,
                    uri = uri,
                    title = "证据图片"
                ),
                modifier = Modifier.size(65.dp).clip(RoundedCornerShape(5.dp))
            )
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.align(androidx.compose.ui.Alignment.TopEnd).size(24.dp).background(
                    color = Color(0xE5090915),
                    shape = CircleShape
                ).border(
                    width = 0.5.dp,
                    color = InkLine,
                    shape = CircleShape
                ).clickable(
                    enabled = enabled
                ) {
                    // List minus removes only the first equal element, so values [a, b, a] minus a
                    // gives [b, a]. When enabled is false, the badge ignores taps.
                    onChange(values - uri)
                },
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                // The label number is the URI's position in values plus one, so the second entry
                // reads 2. A URI missing from values gives -1 + 1 = 0.
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = "移除附件 ${values.indexOf(uri) + 1}",
                    modifier = Modifier.size(17.dp),
                    tint = MutedWhite
                )
            }
        }
    }
}
