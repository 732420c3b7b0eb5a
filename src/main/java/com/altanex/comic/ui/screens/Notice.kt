/*
 * Holds one notice entry: type, title, body, display time and unread flag.
 */
package com.altanex.comic.ui.screens

internal data class Notice(
    val type: String,
    val title: String,
    val body: String,
    val time: String,
    val unread: Boolean
)
