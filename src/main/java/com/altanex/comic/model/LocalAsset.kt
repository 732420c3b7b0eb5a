/*
 * Immutable record of one locally held image or video asset and its state flags; since every field
 * is val, state changes need a new instance.
 */
package com.altanex.comic.model

/**
 * createdAt defaults to the wall-clock millisecond time at construction, and mine defaults to
 * true.
 */
data class LocalAsset(
    val id: Int,
    val uri: String,
    val title: String,
    val video: Boolean = false,
    val generated: Boolean = false,
    val favorite: Boolean = false,
    val published: Boolean = false,
    val deleted: Boolean = false,
    val description: String = "",
    val prompt: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val taskId: String = "",
    val parameters: String = "",
    val author: String = "用户12902",
    val mine: Boolean = true,
    val cloud: Boolean = false,
    val enhancedPrompt: String = "",
    val requestSnapshot: String = "",
    val needsReview: Boolean = false,
)
