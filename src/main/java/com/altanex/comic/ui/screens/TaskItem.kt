/*
 * Immutable record of one task's display text, integer reward and progress string.
 */
package com.altanex.comic.ui.screens

internal data class TaskItem(
    val title: String,
    val subtitle: String,
    val reward: Int,
    val progress: String,
)
