/*
 * Groups JSON works with loaded and loading flags and error text; the defaults mean nothing
 * fetched yet.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

private data class CloudProfileState(
    val works: List<JSONObject> = emptyList(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val error: String = ""
)
