/*
 * Draws the current account's avatar as a 36 dp circle on the surface colour. An avatar_url under
 * the client media API path is shown through ServerMediaPreview, with the last path segment as the
 * media id. Any other value uses the default avatar.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.inkSurface

internal class ServerProfileAvatarRowValue constructor(private val server: ServerSession) {
            @Composable
            fun invoke(rowScope: RowScope) {
              Box(
                            modifier = Modifier.size(36.dp).clip(CircleShape).background(inkSurface)
                        ) {
                          // The session must already hold a loaded profile; the !! throws if it is
                          // null.
                          val profile = server.profile!!
                          val url = profile.optString("avatar_url")
                            // Server-hosted avatars are shown through the media preview by their id
                            if (url.startsWith("/api/client/media/")) {
                                // For /api/client/media/abc the media id passed is abc. The second
                                // argument is passed positionally as false, and the preview fills
                                // the clipped circle.
                                ServerMediaPreview(
                                    mediaId = url.substringAfterLast('/'),
                                    false,
                                    modifier = Modifier.fillMaxSize()
                                )
                            } else {
                                DefaultProfileAvatar(modifier = Modifier.fillMaxSize())
                            }
                        }
            }
        }
