/*
 * Renders the settings row that makes the account's works visible only to their owner, and is the
 * counterpart of the public row over the same "publicProfile" flag. A tap sends that key with the
 * value false to updatePrivacy, along with every profile state holder it is given. The indicator
 * is disabled while busy is true.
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
internal fun LazyItemScope.ProfilePrivateItem(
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
    ProfileSettingRow(title = "作品私密(仅自己可见)", null) {
        val privacyState = privacy.value
        // This uses the same default as the public row, so for any privacy object exactly one of
        // the two indicators is selected.
        val isPublic = privacyState.optBoolean("publicProfile", true)
        // The row is selected only when the flag is explicitly false, so {} leaves it unselected
        // and {"publicProfile":false} selects it.
        LanhuChoiceIndicator(
            selected = !isPublic,
            onChange = { _ ->
                // Choosing this option always makes the profile private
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
                    false
                )
            },
            modifier = Modifier.testTag("server-profile-private"),
            enabled = !busy.value,
            true
        )
    }
}
