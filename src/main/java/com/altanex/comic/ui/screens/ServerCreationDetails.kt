/*
 * Immutable prompt and summary strings with value-based equality and copy.
 */
package com.altanex.comic.ui.screens

data class ServerCreationDetails(
    val prompt: String,
    val summary: String
)
