/*
 * Reloads the profile editor's data and then tells the user to review the reloaded values. The
 * object is a suspending no-argument function. It carries a server session, an account key and
 * eleven Compose state holders. When it is invoked, it first forwards them all to
 * serverProfileEditorLoad and then writes a fixed prompt into messageState. Because the two steps
 * run in that order, the prompt is what the user sees last.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

/**
 * Every state holder is shared with the caller, so the writes made during the load show up
 * directly in the UI that owns those states.
 */
private class ServerProfileReloadAction(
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
        // This line runs only after the load returns normally. It replaces any message the loader
        // set. If the load throws, the line is skipped, so the prompt never appears after a failed
        // load.
        messageState.value = "已重新加载资料，请确认后保存"
    }
}
