/*
 * Loads and saves the signed-in user's profile through a ServerSession and mirrors it into Compose
 * state holders, each reached through small read and write wrappers. loadProfile suspends while
 * the session refreshes, then copies the profile into state. saveProfile runs its request through
 * runAction, which uses a busy flag to allow one operation at a time and launches the work in the
 * given scope. Both paths write results through applyProfile, which first checks that the account
 * key still matches the live login, so a reply for an earlier login or server changes nothing.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.ProfileTextRules
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

// An account key is "baseUrl|profileId|readCacheEpoch"; it only matches while the same login is active.
internal fun isCurrentAccount(session: ServerSession, accountKey: String): Boolean =
    session.loggedIn &&
        session.baseUrl + "|" + session.profile?.optString("id").orEmpty() + "|" + session.readCacheEpoch == accountKey

internal fun readNickname(state: MutableState<String>): String = state.value

internal fun readBio(state: MutableState<String>): String = state.value

internal fun readPrivacy(state: MutableState<JSONObject>): JSONObject = state.value

internal fun readVersion(state: MutableIntState): Int = state.intValue

private fun readLoadedAccount(state: MutableState<String>): String = state.value

internal fun readOriginalNickname(state: MutableState<String>): String = state.value

internal fun readOriginalBio(state: MutableState<String>): String = state.value

internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

internal fun readMessage(state: MutableState<String>): String = state.value

internal fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

internal fun writeRefreshing(state: MutableState<Boolean>, refreshing: Boolean) {
    state.value = refreshing
}

private fun readAvatarKey(state: MutableState<String>): String = state.value

private fun readBackgroundKey(state: MutableState<String>): String = state.value

internal fun readAvatarStage(state: MutableState<String>): String = state.value

private fun readBackgroundStage(state: MutableState<String>): String = state.value

private fun readLoadFailed(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadFailed(state: MutableState<Boolean>, loadFailed: Boolean) {
    state.value = loadFailed
}

private fun readProfileJson(state: MutableState<String>): String = state.value

private fun readImageStage(state: MutableState<String>): String = state.value

// Runs one profile operation at a time; results are only shown while the same account is still active.
internal fun runAction(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    session: ServerSession,
    accountKey: String,
    imageStageState: MutableState<String>,
    block: suspend () -> Unit,
) {
    // A call made while another action is running returns at once and leaves the current message
    // as it is.
    if (readBusy(busyState)) {
        return
    }
    writeBusy(busyState, true)
    // Clearing the message first stops an earlier error or success text from staying on screen
    // during the new run.
    writeMessage(messageState, "")
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrowing lets the coroutine end as cancelled rather than having cancellation
            // reported as a save error.
            throw e
        } catch (e: Exception) {
            // If the scope was cancelled while the block was failing, this throws and no error
            // message is written.
            currentCoroutineContext().ensureActive()
            if (isCurrentAccount(session, accountKey)) {
                writeMessage(messageState, e.message ?: "保存失败，请重试")
            }
        } finally {
            // The busy flag and image stage are reset only while the same account is active.
            if (isCurrentAccount(session, accountKey)) {
                writeBusy(busyState, false)
                writeImageStage(imageStageState, "")
            }
        }
    }
}

private fun checkCurrentAccount(session: ServerSession, accountKey: String) {
    // check throws IllegalStateException with this text, and runAction's catch shows that text as
    // the message.
    check(isCurrentAccount(session, accountKey)) { "连接或登录状态已改变，请重新操作" }
}

internal fun applyProfile(
    accountKey: String,
    session: ServerSession,
    nicknameState: MutableState<String>,
    bioState: MutableState<String>,
    originalNicknameState: MutableState<String>,
    originalBioState: MutableState<String>,
    privacyState: MutableState<JSONObject>,
    versionState: MutableIntState,
    loadedAccountState: MutableState<String>,
    profile: JSONObject,
) {
    // The check runs before any write, so a result for a stale account leaves every field
    // untouched.
    checkCurrentAccount(session, accountKey)
    writeNickname(nicknameState, profile.optString("nickname"))
    writeBio(bioState, profile.optString("bio"))
    // The originals are taken from the values just written, so right after a load or save they
    // equal the server text that canSave compares the edits against.
    writeOriginalNickname(originalNicknameState, readNickname(nicknameState))
    writeOriginalBio(originalBioState, readBio(bioState))
    // A missing privacy_json gives an empty object, while malformed text makes the JSONObject
    // constructor throw JSONException.
    writePrivacy(privacyState, JSONObject(profile.optString("privacy_json", "{}")))
    // optInt yields 0 when version is absent, and the stored version is sent back with the next
    // save.
    writeVersion(versionState, profile.optInt("version"))
    writeLoadedAccount(loadedAccountState, accountKey)
}

internal suspend fun loadProfile(
    session: ServerSession,
    accountKey: String,
    nicknameState: MutableState<String>,
    bioState: MutableState<String>,
    originalNicknameState: MutableState<String>,
    originalBioState: MutableState<String>,
    privacyState: MutableState<JSONObject>,
    versionState: MutableIntState,
    loadedAccountState: MutableState<String>,
    profileJsonState: MutableState<String>,
    avatarKeyState: MutableState<String>,
    messageState: MutableState<String>,
    backgroundKeyState: MutableState<String>,
) {
    session.refresh()
    // A load cancelled during the refresh throws here, before any state is touched.
    coroutineContext.ensureActive()
    applyProfile(
        accountKey, session, nicknameState, bioState, originalNicknameState, originalBioState,
        privacyState, versionState, loadedAccountState, session.profile!!
    )
    // The pending map links each image key to the media id of an upload that the profile has not
    // yet shown.
    val pending = JSONObject(readProfileJson(profileJsonState))
    // An uploaded image counts as saved once the profile points at its media id.
    if (readAvatarKey(avatarKeyState).isNotBlank() &&
        pending.optString(readAvatarKey(avatarKeyState)).isNotBlank() &&
        session.profile!!.optString("avatar_url") ==
        "/api/client/media/" + pending.optString(readAvatarKey(avatarKeyState))
    ) {
        // For example, with avatar key "a", pending {"a":"42"} and avatar_url
        // "/api/client/media/42", the entry is removed, the key is cleared and the saved message
        // is shown.
        pending.remove(readAvatarKey(avatarKeyState))
        clearAvatarKey(avatarKeyState, "")
        writeMessage(messageState, "头像已保存")
    }
    if (readBackgroundKey(backgroundKeyState).isNotBlank() &&
        pending.optString(readBackgroundKey(backgroundKeyState)).isNotBlank() &&
        session.profile!!.optString("background_url") ==
        "/api/client/media/" + pending.optString(readBackgroundKey(backgroundKeyState))
    ) {
        pending.remove(readBackgroundKey(backgroundKeyState))
        clearBackgroundKey(backgroundKeyState, "")
        // When both images match in one load, this message replaces the avatar message.
        writeMessage(messageState, "背景已保存")
    }
    // The map is written back on every load, including when no entry was removed.
    writeProfileJson(profileJsonState, pending.toString())
}

internal fun saveProfile(
    session: ServerSession,
    accountKey: String,
    nicknameState: MutableState<String>,
    bioState: MutableState<String>,
    originalNicknameState: MutableState<String>,
    originalBioState: MutableState<String>,
    privacyState: MutableState<JSONObject>,
    versionState: MutableIntState,
    loadedAccountState: MutableState<String>,
    messageState: MutableState<String>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    imageStageState: MutableState<String>,
) {
    // Validation failures and request errors both surface through runAction's catch as the shown
    // message.
    runAction(scope, busyState, messageState, session, accountKey, imageStageState) {
        checkCurrentAccount(session, accountKey)
        // canSave receives both the edited and the original text, and a rejection throws with the
        // rules text as the message.
        check(
            ProfileTextRules.canSave(
                readNickname(nicknameState),
                readBio(bioState),
                readOriginalNickname(originalNicknameState),
                readOriginalBio(originalBioState)
            )
        ) { "昵称不能为空且最多20字，新简介最多15字" }
        // Nickname and bio are sent trimmed, together with the privacy object and the version from
        // the last load or save.
        val saved = session.saveProfile(
            JSONObject()
                .put("nickname", readNickname(nicknameState).trim())
                .put("bio", readBio(bioState).trim())
                .put("privacy", readPrivacy(privacyState))
                .put("version", readVersion(versionState))
        )
        // applyProfile checks the account again after the network round trip, so a reply that
        // arrives after a logout or server switch is discarded with an error.
        applyProfile(
            accountKey, session, nicknameState, bioState, originalNicknameState, originalBioState,
            privacyState, versionState, loadedAccountState, saved
        )
        // The success message is written only after the saved profile has been applied.
        writeMessage(messageState, "资料已保存")
    }
}
