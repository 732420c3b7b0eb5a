/*
 * Immutable record pairing a creation template's title and category with its prompt text.
 */
package com.altanex.comic.ui.screens

internal data class CreationTemplate(
    val title: String,
    val category: String,
    val prompt: String
)
