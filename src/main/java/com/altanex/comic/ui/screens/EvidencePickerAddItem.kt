/*
 * Renders the square add-attachment tile that sits in a lazy row or list of picked evidence
 * images. Tapping it launches a multi-document picker with the given MIME types. Its icon and
 * accessibility label change depending on whether any values are already chosen. The caller owns
 * the launcher, so the selected URIs come back through the callback registered where picker was
 * created, not through this tile.
 */
package com.altanex.comic.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

@Composable
private fun LazyItemScope.EvidencePickerAddItem(
    enabled: Boolean,
    picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    mimeTypes: Array<String>,
    values: List<String>,
    limit: Int,
) {
    Box(
        modifier = Modifier
            .size(65.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Color(0xFF3C3C45))
            .clickable(enabled = enabled) {
                // mimeTypes is passed unchanged as the launcher input, and the resulting List<Uri>
                // arrives only in the caller's result callback.
                picker.launch(mimeTypes)
            }
            .testTag("feedback-add-attachment"),
        contentAlignment = Alignment.Center,
    ) {
        // With 3 values and limit 9, this shows the larger Add icon labelled "添加图片 3/9". The count
        // and limit only shape the label, and whether the tile can be clicked rests solely on
        // enabled.
        if (values.isNotEmpty()) {
            Icon(
                Icons.Outlined.Add,
                contentDescription = "添加图片 ${values.size}/$limit",
                modifier = Modifier.size(28.dp),
                tint = paperWhite,
            )
        } else {
            // In the empty state, a smaller camera icon sits above the "点击上传" caption, and the
            // label is fixed at 0 because values is empty.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    Icons.Filled.PhotoCamera,
                    contentDescription = "添加图片 0/$limit",
                    modifier = Modifier.size(18.dp),
                    tint = mutedWhite,
                )
                Text(
                    "点击上传",
                    modifier = Modifier.padding(top = 6.dp),
                    color = mutedWhite,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
