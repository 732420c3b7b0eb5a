/*
 * Shows the profile bio as muted single-line text, with a placeholder when there is nothing to
 * show.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.altanex.comic.ui.theme.mutedWhite

@Composable
fun RowScope.BioValue(bio: MutableState<String>) {
    val profileBio = bio.value
    // An empty bio or one made only of whitespace counts as blank and shows the placeholder
    // instead.
    Text(
        text = profileBio.ifBlank { "暂无简介" },
        color = mutedWhite,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
