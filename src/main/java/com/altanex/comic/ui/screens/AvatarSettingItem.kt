/*
 * Renders the avatar row of the profile settings list as a LazyListItem. Tapping the row calls
 * edit with both callbacks, and the row ends in a 36dp round preview of the current avatar. Which
 * preview is drawn depends on whether the server session is enabled and on the form of the avatar
 * string.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.theme.InkSurface

/**
 * avatar is either a server media path or a local asset reference, depending on server mode.
 */
private class AvatarSettingItem(
    private val onEditProfile: (String) -> Unit,
    private val onAccount: () -> Unit,
    private val server: ServerSession,
    private val avatar: String
) : LazyListItem {
    @Composable
    override fun LazyItemScope.Content() {
        // Online, "/api/client/media/abc" shows media "abc", the part after the last slash. Any
        // other string online, or a blank one offline, falls back to the default avatar.
        ProfileSettingRow("头像", { settingsScreenEdit(onEditProfile, onAccount, "头像") }, trailing = {
            Box(Modifier.size(36.dp).clip(CircleShape).background(InkSurface), contentAlignment = Alignment.Center) {
                // Server avatars are media paths; offline avatars are local asset references.
                if (server.enabled && avatar.startsWith("/api/client/media/")) ServerMediaPreview(avatar.substringAfterLast('/'), false, Modifier.fillMaxSize())
                else if (!server.enabled && avatar.isNotBlank()) AssetPreview(LocalAsset(-1, avatar, "头像"), Modifier.fillMaxSize())
                else DefaultProfileAvatar(Modifier.fillMaxSize())
            }
        })
    }
}
