/*
 * Immutable display data for one work card, including its colour palette.
 */
package com.altanex.comic.model

import androidx.compose.ui.graphics.Color

data class WorkItem(
    val id: Int,
    val title: String,
    val type: String,
    val date: String,
    val status: String,
    val palette: List<Color>,
)
