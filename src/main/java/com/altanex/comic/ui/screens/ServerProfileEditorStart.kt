/*
 * Opens the profile editor by passing every state holder unchanged to loadServerProfile. The body
 * is identical to reloadServerProfile, so both paths fill the fields the same way.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

/**
 * A new holder added to loadServerProfile must also be added here and in reloadServerProfile,
 * since each forwards every holder by name.
 */
private suspend fun startServerProfileEditor(
    server: ServerSession,
    accountKey: String,
    nickname: MutableState<String>,
    bio: MutableState<String>,
    originalNickname: MutableState<String>,
    originalBio: MutableState<String>,
    accountPrivacy: MutableState<JSONObject>,
    profileRequestVersion: MutableIntState,
    profileAccount: MutableState<String>,
    profileImageBase: MutableState<String>,
    avatarUrl: MutableState<String>,
    message: MutableState<String>,
    profileImageSignature: MutableState<String>,
) {
    // Named arguments keep the many MutableState<String> holders in the right slots. Swapping two
    // of them by position would still compile.
    loadServerProfile(
        server = server,
        accountKey = accountKey,
        nickname = nickname,
        bio = bio,
        originalNickname = originalNickname,
        originalBio = originalBio,
        accountPrivacy = accountPrivacy,
        profileRequestVersion = profileRequestVersion,
        profileAccount = profileAccount,
        profileImageBase = profileImageBase,
        avatarUrl = avatarUrl,
        message = message,
        profileImageSignature = profileImageSignature,
    )
}
