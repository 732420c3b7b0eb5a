/*
 * Shows a record row's media_id as a preview that fills its parent, with 4 dp rounded corners.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class ServerRecordsMediaPreview(
    private val row: JSONObject,
) {
    @Composable
    operator fun invoke() {
        val mediaId = label(row, "media_id")
        // The id is passed as read, with no path trimming.
        ServerMediaPreview(mediaId, false, Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)))
    }
}
