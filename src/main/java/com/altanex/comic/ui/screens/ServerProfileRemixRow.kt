/*
 * Renders the switch for whether others may remix the account's works, backed by the "allowRemix"
 * key of the shared privacy JSON state. Toggling passes the switch's new value straight to
 * updatePrivacy with every profile state holder, so turning it off sends false.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun RowScope.ProfileRemixRow(
    busy: MutableState<Boolean>,
    privacy: MutableState<JSONObject>,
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
    val privacyState = privacy.value
    // A missing key counts as allowed, so {} shows the switch on.
    val allowRemix = privacyState.optBoolean("allowRemix", true)
    AccountPushSwitch(
        checked = allowRemix,
        modifier = Modifier.testTag("server-profile-remix"),
        onChange = {
            if (!busy.value) {
                // The busy check sits in the callback because the switch is given no enabled flag.
                // A toggle made while busy is dropped, and the switch keeps showing the stored
                // value.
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
                    "allowRemix",
                    it
                )
            }
        }
    )
}
