/*
 * Immutable display record for one artwork, including its aspect ratio, palette and tag.
 */
package com.altanex.comic.model

import androidx.compose.ui.graphics.Color

data class Artwork(
    val id: Int,
    val title: String,
    val author: String,
    val likes: String,
    val ratio: Float,
    val palette: List<Color>,
    val tag: String,
    val description: String,
)
