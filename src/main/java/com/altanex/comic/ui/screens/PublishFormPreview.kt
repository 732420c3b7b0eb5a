/*
 * Draws the publish form's preview box from whether an asset exists, whether it is a video, and
 * the shared previewPlaying flag. Tapping the source button sets sourcesExpanded, and tapping the
 * play button sets previewPlaying. Those state writes trigger recomposition, which selects the
 * branch to show.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.NativeVideoPlayer

/** Preview area of the publish form: a source button without an asset, else the image or video preview. */
internal class PublishFormPreview(
    private val previewAspect: Float,
    private val asset: LocalAsset?,
    private val sourcesExpanded: MutableState<Boolean>,
    private val editable: Boolean,
    private val previewPlaying: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // With previewAspect 0.75 the width is 196 × 0.75 = 147dp, and if maxWidth is only 120dp
        // the width becomes 120dp. This sizing applies only to the player and the still preview,
        // not to the buttons.
        val previewHeight = 196.dp
        // Fixed height; the width follows the aspect ratio but never exceeds the available width.
        val modifier =
            Modifier.width(boxWithConstraintsScope.maxWidth.coerceAtMost(previewHeight * previewAspect))
                .height(previewHeight).clip(RoundedCornerShape(10.dp))
        // With no asset, only the source button is shown. Editable false disables it.
        if (asset == null) {
            TextButton(
                onClick = { sourcesExpanded.value = true },
                enabled = editable,
                content = SourcesButtonContent,
            )
        } else if (asset.video && previewPlaying.value) {
            // This branch replaces the still preview once playback is requested. Nothing in this
            // class ever sets previewPlaying back to false.
            NativeVideoPlayer(asset, modifier, true)
        } else {
            AssetPreview(asset, modifier, ContentScale.Fit, Color(0xFF2B2B37))
        }
        // This is the same condition as the still-preview branch for videos, so the play button is
        // drawn alongside the still frame. It disappears once playback starts.
        if (asset != null && asset.video && !previewPlaying.value) {
            IconButton(
                onClick = { previewPlaying.value = true },
                modifier = Modifier.size(48.dp),
                enabled = editable,
                content = PlayButtonContent,
            )
        }
    }
}
