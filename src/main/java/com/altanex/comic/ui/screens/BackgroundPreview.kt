/*
 * Draws a small thumbnail of the profile background: the stored URI when one is set, otherwise a
 * built-in design sample, both filling a fixed box.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.DesignSample

@Composable
fun RowScope.BackgroundPreview(backgroundUri: MutableState<String>) {
    // The fixed 66 by 39 dp box keeps the thumbnail the same size whichever branch is drawn, since
    // both children fill it.
    Box(modifier = Modifier.size(width = 66.dp, height = 39.dp)) {
        val profileBackgroundUri = backgroundUri.value
        if (profileBackgroundUri.isNotBlank()) {
            // The URI is wrapped in a LocalAsset with id -1 and the background label so
            // AssetPreview can draw it.
            AssetPreview(
                asset = LocalAsset(-1, profileBackgroundUri, "背景"),
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // No custom background chosen yet: show the built-in sample
            DesignSample("profile_background", modifier = Modifier.fillMaxSize())
        }
    }
}
