/*
 * Renders the settings row that marks the account's works as publicly visible, driven by the
 * shared privacy JSON state. A tap sends the key "publicProfile" with the value true to
 * updatePrivacy, together with every profile state holder it is given. The indicator is disabled
 * while busy is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ProfilePublicItem(
    privacy: MutableState<JSONObject>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    server: ServerSession,
    accountKey: String,
    imageStage: MutableState<String>,
    nickname: MutableState<String>,
    bio: MutableState<String>,
    version: MutableIntState,
    originalNickname: MutableState<String>,
    originalBio: MutableState<String>,
    loadedAccount: MutableState<String>
) {
    ProfileSettingRow(title = "作品公开可见", null) {
        // Reading privacy.value here ties the indicator to the state, so it redraws when a new
        // JSONObject is assigned to privacy.
        val privacyState = privacy.value
        // A missing key counts as public, so an empty object {} gives true, while
        // {"publicProfile":false} gives false.
        val isPublic = privacyState.optBoolean("publicProfile", true)
        LanhuChoiceIndicator(
            selected = isPublic,
            onChange = { _ ->
                // Choosing this option always makes the profile public
                updatePrivacy(
                    privacy,
                    server,
                    accountKey,
                    nickname,
                    bio,
                    version,
                    originalNickname,
                    originalBio,
                    loadedAccount,
                    scope,
                    busy,
                    message,
                    imageStage,
                    "publicProfile",
                    true
                )
            },
            modifier = Modifier.testTag("server-profile-public"),
            enabled = !busy.value,
            true
        )
    }
}
