/*
 * Shows a server video inside a box that autoplays without controls, with a pair of round sound
 * buttons overlaid in the bottom-end corner. One saved muted flag drives both the preview's sound
 * and which button reports itself as selected.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.rememberNativeVideoPlaybackState

@Composable
internal fun TemplateVideoPreview(mediaId: String, modifier: Modifier = Modifier) {
    // Starts muted and survives recreation; keying on mediaId resets it to muted whenever a
    // different video is shown.
    var muted by rememberSaveable(mediaId) { mutableStateOf(true) }
    // The cache key joins a fixed prefix with the id, so "abc" gives "template-example:abc". The
    // live muted flag reaches the preview through videoMuted, not through this state.
    val player = rememberNativeVideoPlaybackState(
        cacheKey = "template-example:$mediaId",
        muted = true,
    )
    Box(modifier.testTag("template-video-preview")) {
        // ContentScale.Fit keeps the whole frame visible inside the box, and hiding controls
        // leaves the overlay row as the only sound control.
        ServerMediaPreview(
            mediaId = mediaId,
            isVideo = true,
            modifier = Modifier.fillMaxSize(),
            autoplay = true,
            videoPlaybackState = player,
            contentScale = ContentScale.Fit,
            showControls = false,
            videoMuted = muted,
        )
        // Aligned to the box's bottom-end corner, so it is drawn above the video, which is
        // declared first.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(6.dp)
                .testTag("template-video-sound"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button sets a fixed value instead of toggling, so repeated taps change nothing;
            // exactly one of the pair is selected at any time.
            IconButton(
                modifier = Modifier
                    .size(38.dp)
                    .background(Color.Black.copy(.32f), CircleShape)
                    .testTag("template-video-mute")
                    .semantics { selected = muted },
                onClick = { muted = true },
            ) { Icon(Icons.AutoMirrored.Rounded.VolumeOff, "Template video muted") }
            // Selected exactly when the mute button is not.
            IconButton(
                modifier = Modifier
                    .size(38.dp)
                    .background(Color.Black.copy(.32f), CircleShape)
                    .testTag("template-video-unmute")
                    .semantics { selected = !muted },
                onClick = { muted = false },
            ) { Icon(Icons.AutoMirrored.Rounded.VolumeUp, "Play template video with sound") }
        }
    }
}
