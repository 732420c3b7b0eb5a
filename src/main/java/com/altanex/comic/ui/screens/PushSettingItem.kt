/*
 * Renders the push-notification toggle row of the profile settings list. The switch state comes
 * from pushEnabled when the server session is enabled, and from the local session's settings
 * otherwise. Each toggle passes the new value, together with the context, prompt preferences,
 * account, permission launcher and both mutable states, to updatePush.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.VirtualSession

private class PushSettingItem(
    private val server: ServerSession,
    private val session: VirtualSession,
    private val context: Context,
    private val pushEnabled: MutableState<Boolean>,
    private val notificationPrompts: SharedPreferences,
    private val permissionAccount: MutableState<String>,
    private val account: String,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>
) : LazyListItem {
    @Composable
    override fun LazyItemScope.Content() {
        // Offline, push counts as on unless "notifications" is exactly "false", so a missing key
        // reads as on. The switch only changes when that state changes, because enabled is re-read
        // on every composition.
        ProfileSettingRow("推送开关", null, trailing = {
            val enabled = if (server.enabled) pushEnabled.value else session.settings["notifications"] != "false"
            val toggleModifier = Modifier
                .testTag("profile-push-touch-target")
                .semantics { contentDescription = "推送开关" }
            AccountPushSwitch(enabled, toggleModifier) { value ->
                updatePush(server, session, context, notificationPrompts, account, notificationPermission, pushEnabled, permissionAccount, value)
            }
        })
    }
}
