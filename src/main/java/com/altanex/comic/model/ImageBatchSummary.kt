/*
 * Builds a key that identifies one generation output, preferring its media id.
 */
package com.altanex.comic.model

import org.json.JSONObject

/** Uses the output's media id when present, otherwise a key built from its output index. */
fun generationOutputKey(output: JSONObject?, fallbackIndex: Int): String {
    val mediaId = output?.optString("media_id")
    // Example: a blank media id with output_index 3 gives "output:3"; a null output uses
    // fallbackIndex.
    return if (!mediaId.isNullOrBlank()) mediaId
    else "output:${output?.optInt("output_index", fallbackIndex) ?: fallbackIndex}"
}
