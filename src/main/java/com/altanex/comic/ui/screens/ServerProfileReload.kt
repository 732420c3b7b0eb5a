/*
 * Reloads the profile by handing every state holder straight to loadServerProfile. This is the
 * same call startServerProfileEditor makes, so reload and editor start share one loading routine.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

/**
 * The parameter list mirrors startServerProfileEditor exactly. Changing one signature without the
 * other would make the two entry points drift apart.
 */
private suspend fun reloadServerProfile(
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
    // Passing arguments by name guards against silently mixing up same-typed holders such as
    // nickname and originalNickname.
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
