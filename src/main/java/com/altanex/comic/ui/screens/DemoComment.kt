/*
 * Plain comment record with author, body text and time, all kept as strings.
 */
package com.altanex.comic.ui.screens

private data class DemoComment(
    val author: String,
    val body: String,
    val time: String
)
