/*
 * Pairs a work id with its post JSON, which may be null.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

internal data class CommunityWorkPage(
    val id: String,
    val post: JSONObject?
)
