/*
 * Shows a 30 dp circular preview of a record row's avatar.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

import org.json.JSONObject

internal class ServerRecordsAvatarPreview(
    private val row: JSONObject,
) {
    @Composable
    operator fun invoke() {
        val avatarRef = label(row, "avatar_url")
        // Keeps only the text after the last slash, so a/b/c.png gives c.png; a value without a
        // slash is passed whole.
        ServerMediaPreview(avatarRef.substringAfterLast('/'), false, Modifier.size(30.dp).clip(CircleShape))
    }
}
