/*
 * Icon and text for a delete action, both tinted paperWhite when deletion is allowed and dimWhite
 * otherwise, with a 4 dp gap between them.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.paperWhite

@Composable
private fun RowScope.DeleteLabel(canDelete: Boolean) {
    // The null content description marks the icon as decorative, so the adjacent text carries the
    // meaning for accessibility.
    Icon(
        socialDeleteIcon,
        null,
        Modifier.size(18.dp),
        tint = if (canDelete) paperWhite else dimWhite
    )
    Spacer(Modifier.width(4.dp))
    Text(
        "删除",
        color = if (canDelete) paperWhite else dimWhite,
        fontSize = 14.sp
    )
}
