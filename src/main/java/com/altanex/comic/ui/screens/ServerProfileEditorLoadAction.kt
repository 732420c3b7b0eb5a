/*
 * Wraps a profile-editor load in an object that implements the suspending no-argument function
 * type. It stores the server session, the account key and eleven Compose state holders. Invoking
 * it passes all of them unchanged to serverProfileEditorLoad, with no extra steps before or after.
 * As a suspend function, it has to be called from within a coroutine.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

/**
 * The caller keeps the same MutableState instances, so the loader's updates show up directly in
 * whatever UI reads them.
 */
private class ServerProfileEditorLoadAction(
    private val server: ServerSession,
    private val accountKey: String,
    private val nicknameState: androidx.compose.runtime.MutableState<String>,
    private val bioState: androidx.compose.runtime.MutableState<String>,
    private val originalNicknameState: androidx.compose.runtime.MutableState<String>,
    private val originalBioState: androidx.compose.runtime.MutableState<String>,
    private val privacyState: androidx.compose.runtime.MutableState<JSONObject>,
    private val versionState: androidx.compose.runtime.MutableIntState,
    private val loadedAccountState: androidx.compose.runtime.MutableState<String>,
    private val uploadedImagesState: androidx.compose.runtime.MutableState<String>,
    private val avatarState: androidx.compose.runtime.MutableState<String>,
    private val messageState: androidx.compose.runtime.MutableState<String>,
    private val backgroundState: androidx.compose.runtime.MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The call uses named arguments, so changing the order of the loader's parameters cannot
        // swap states. Any new parameter still has to be passed here.
        serverProfileEditorLoad(
            server = server,
            accountKey = accountKey,
            nicknameState = nicknameState,
            bioState = bioState,
            originalNicknameState = originalNicknameState,
            originalBioState = originalBioState,
            privacyState = privacyState,
            versionState = versionState,
            loadedAccountState = loadedAccountState,
            uploadedImagesState = uploadedImagesState,
            avatarState = avatarState,
            messageState = messageState,
            backgroundState = backgroundState,
        )
    }
}
