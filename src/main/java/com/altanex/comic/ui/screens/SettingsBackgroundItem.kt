/*
 * Adds the profile background row, which opens the "背景" editor through settingsScreenEdit. Its
 * thumbnail is chosen by source: server media when a session is on, a local file when offline, and
 * a bundled sample in every other case.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.DesignSample

internal class SettingsBackgroundItem(
    private val onEditProfile: (String) -> Unit,
    private val onAccount: () -> Unit,
    private val server: ServerSession,
    private val background: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProfileSettingRow("背景", { settingsScreenEdit(onEditProfile, onAccount, "背景") }) {
            // Fixed 66×39 dp frame that every preview fills.
            Box(Modifier.size(66.dp, 39.dp)) {
                // Server media is previewed by its id, local files as assets, otherwise a sample image
                if (server.enabled && background.startsWith("/api/client/media/")) {
                    // Only the last path segment is passed, so "/api/client/media/42" previews id
                    // "42".
                    ServerMediaPreview(background.substringAfterLast('/'), false, Modifier.fillMaxSize())
                } else if (!server.enabled && background.isNotBlank()) {
                    // Wraps the stored local path in a LocalAsset with id -1 so AssetPreview can
                    // render it.
                    AssetPreview(LocalAsset(-1, background, "背景"), Modifier.fillMaxSize())
                } else {
                    // Reached when the session is on but the value is not a media path, or when
                    // offline with a blank value.
                    DesignSample("profile_background", Modifier.fillMaxSize())
                }
            }
        }
    }
}
