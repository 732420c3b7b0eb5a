/*
 * Packages a profile-editor load as an object that implements the suspending no-argument function
 * type, so it can be passed anywhere such a lambda is expected. It holds a server session, an
 * account key and eleven Compose state holders. Calling it forwards all of them unchanged to
 * serverProfileEditorLoad and adds no logic of its own. Because it is a suspend function, it can
 * only run from a coroutine.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

/**
 * The state holders are shared by reference, so whatever the loader writes into them is seen by
 * every composable reading the same objects.
 */
private class ServerProfileLoadAction(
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
        // Named arguments keep each state bound to its matching parameter. A new loader parameter
        // must be added here as well.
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
