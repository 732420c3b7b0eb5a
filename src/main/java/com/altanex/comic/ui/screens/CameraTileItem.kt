/*
 * Draws the square camera tile in the media picker grid: a dark rounded cell with a camera icon
 * above a caption. Tapping it calls onCamera, except while busy is true, when the click is
 * disabled.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.paperWhite

internal class CameraTileItem(
    val busy: Boolean,
    val onCamera: () -> Unit,
) {
    /** Camera tile in the media grid. */
    @Composable
    fun LazyGridItemScope.Content() {
        // aspectRatio(1f) makes the cell as tall as its grid column is wide; clip comes before
        // background and clickable, so both the fill and the touch ripple follow the 5dp rounded
        // corners.
        Column(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFF2B2B37))
                .clickable(enabled = !busy) { onCamera() }
                .semantics(mergeDescendants = false) { contentDescription = "相机拍摄" },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no description of its own because the tile's semantics already carry
            // the camera label.
            Icon(
                Icons.Rounded.CameraAlt,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = paperWhite,
            )
            Spacer(Modifier.height(10.dp))
            // FontWeight(350) sits between Light (300) and Normal (400); lineHeight is 1.5 times
            // the 11sp font size.
            Text(
                "相机拍摄",
                color = paperWhite,
                fontSize = 11.sp,
                fontWeight = FontWeight(350),
                lineHeight = 16.5.sp,
            )
        }
    }
}
