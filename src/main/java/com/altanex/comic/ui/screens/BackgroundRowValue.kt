/*
 * Shows a small preview of the profile background when its URL points at the server media route,
 * and otherwise shows the text "未设置".
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.mutedWhite

internal class BackgroundRowValue(
    private val server: ServerSession,
) {
    @Composable
    fun Content(rowScope: RowScope) {
        val backgroundUrl = server.profile!!.optString("background_url")
        // Only paths under the media route get a preview; the last path segment is passed to
        // ServerMediaPreview, so "/api/client/media/abc" passes "abc" into a 66 by 39 dp box.
        if (backgroundUrl.startsWith("/api/client/media/")) {
            ServerMediaPreview(
                backgroundUrl.substringAfterLast('/'),
                false,
                Modifier.size(width = 66.dp, height = 39.dp),
            )
        } else {
            Text("未设置", color = mutedWhite)
        }
    }
}
