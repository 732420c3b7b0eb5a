/*
 * Holds the Offset position of one video like-heart.
 */
package com.altanex.comic.ui.screens

import androidx.compose.ui.geometry.Offset

internal class VideoLikeHeart(
    val position: Offset,
)
