/*
 * Shows the ID row with no tap action. With a server session, the profile's user_no is shown
 * offset by 10000, so user_no 5 appears as "10005". A missing, zero or negative number leaves the
 * text empty. Without a session, the text is a placeholder.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.mutedWhite

internal class SettingsIdItem(
    private val server: ServerSession,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProfileSettingRow("ID号", null, content = {
            Text(
                if (server.enabled) {
                    // The shown ID is the positive user number offset by 10000; empty when unknown
                    (server.profile?.optLong("user_no")?.takeIf { it > 0L })?.plus(10_000L)?.toString().orEmpty()
                } else {
                    // Offline, the developer flag chooses between a fixed ID and a dash.
                    if (DeveloperAccess.enabled) "172881" else "—"
                },
                color = mutedWhite,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        })
    }
}
