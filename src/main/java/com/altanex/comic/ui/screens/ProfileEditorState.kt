/*
 * The profile editor's small state writers and its shared steps: the load and run entry points
 * the editor's item classes call under their own names, the save and image upload used by
 * ServerProfileEditor, and the partial profile write used by the privacy switches.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun writeMessage(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setMessage(state: MutableState<String>, value: String) = writeMessage(state, value)

internal fun writeNickname(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeBio(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeOriginalNickname(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeOriginalBio(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writePrivacy(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun writeVersion(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writeLoadedAccount(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeProfileJson(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeImageStage(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun clearAvatarKey(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun clearBackgroundKey(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readSection(state: MutableState<String>): String = state.value

internal fun setSection(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readAvatar(state: MutableState<String>): String = state.value

internal fun setAvatar(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readBackground(state: MutableState<String>): String = state.value

internal fun setBackground(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readUploadedImages(state: MutableState<String>): String = state.value

internal fun setUploadedImages(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setImageStage(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeError(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeRequestId(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeLastPayload(state: MutableState<String>, value: String) {
    state.value = value
}

/** The editor's one-at-a-time runner under the name the editor items use. */
internal fun action(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    server: ServerSession,
    accountKey: String,
    imageStage: MutableState<String> = androidx.compose.runtime.mutableStateOf(""),
    block: suspend () -> Unit,
) = runAction(scope, busy, message, server, accountKey, imageStage, block)

/** Runs an editor step when a session and account are known; see [runAction]. */
internal fun serverProfileEditorRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    server: ServerSession?,
    accountKey: String,
    imageStage: MutableState<String>,
    block: suspend () -> Unit,
) {
    if (server != null) runAction(scope, busy, message, server, accountKey, imageStage, block)
}

/** [runProfileAction] under the names of the editor's top bar. */
internal fun runProfileAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    activeServer: ServerSession?,
    accountKey: String?,
    imageStage: MutableState<String>,
    operation: suspend () -> Unit,
) {
    if (activeServer != null && accountKey != null) runAction(scope, busy, message, activeServer, accountKey, imageStage, operation)
}

/** The top bar's save: the text save of [saveProfile] as one step for [runProfileAction]. */
internal fun saveProfileAction(
    server: ServerSession?,
    accountKey: String?,
    nickname: MutableState<String>,
    bio: MutableState<String>,
    originalNickname: MutableState<String>,
    originalBio: MutableState<String>,
    privacy: MutableState<JSONObject>,
    version: MutableIntState,
    loadedAccount: MutableState<String>,
    current: MutableState<String>,
    avatar: MutableState<String>,
    message: MutableState<String>,
    background: MutableState<String>,
): suspend () -> Unit = {
    val session = checkNotNull(server) { "连接或登录状态已改变，请重新操作" }
    val key = accountKey.orEmpty()
    check(isCurrentAccount(session, key)) { "连接或登录状态已改变，请重新操作" }
    val saved = session.saveProfile(
        JSONObject()
            .put("nickname", readNickname(nickname).trim())
            .put("bio", readBio(bio).trim())
            .put("privacy", readPrivacy(privacy))
            .put("version", readVersion(version)),
    )
    applyProfile(key, session, nickname, bio, originalNickname, originalBio, privacy, version, loadedAccount, saved)
    writeMessage(message, "资料已保存")
}

/** [loadProfile] under the names of the editor's item classes. */
internal suspend fun serverProfileEditorLoad(
    server: ServerSession?,
    accountKey: String,
    nicknameState: MutableState<String>,
    bioState: MutableState<String>,
    originalNicknameState: MutableState<String>,
    originalBioState: MutableState<String>,
    privacyState: MutableState<JSONObject>,
    versionState: MutableIntState,
    loadedAccountState: MutableState<String>,
    uploadedImagesState: MutableState<String>,
    avatarState: MutableState<String>,
    messageState: MutableState<String>,
    backgroundState: MutableState<String>,
) = loadProfile(
    checkNotNull(server) { "连接或登录状态已改变，请重新操作" }, accountKey, nicknameState, bioState,
    originalNicknameState, originalBioState, privacyState, versionState, loadedAccountState,
    uploadedImagesState, avatarState, messageState, backgroundState,
)

/** [loadProfile] under the names of the editor's start and reload steps. */
internal suspend fun loadServerProfile(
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
) = loadProfile(
    server, accountKey, nickname, bio, originalNickname, originalBio, accountPrivacy,
    profileRequestVersion, profileAccount, profileImageBase, avatarUrl, message, profileImageSignature,
)

/**
 * Reloads the profile into the text and privacy holders on the main thread, then calls onLoaded.
 * A failed load leaves the holders as they were.
 */
internal fun loadProfile(
    session: ServerSession,
    accountKey: String,
    nicknameState: MutableState<String>,
    bioState: MutableState<String>,
    originalNicknameState: MutableState<String>,
    originalBioState: MutableState<String>,
    privacyState: MutableState<JSONObject>,
    versionState: MutableIntState,
    loadedAccountState: MutableState<String>,
    onLoaded: () -> Unit,
) {
    CoroutineScope(Dispatchers.Main).launch {
        runCatching {
            session.refresh()
            applyProfile(
                accountKey, session, nicknameState, bioState, originalNicknameState, originalBioState,
                privacyState, versionState, loadedAccountState, session.profile!!,
            )
        }.onSuccess { onLoaded() }
    }
}

/**
 * Saves the trimmed text and privacy with version; with imageField set ("avatarId" or
 * "backgroundId") it saves that picture instead. Returns the saved profile, or null after
 * reporting the failure through onStage.
 */
internal suspend fun saveProfile(
    session: ServerSession,
    nickname: String,
    bio: String,
    originalNickname: String,
    originalBio: String,
    privacy: JSONObject,
    version: Int,
    imageField: String,
    mediaId: String,
    onStage: (String) -> Unit,
): JSONObject? = try {
    if (imageField.isNotBlank()) {
        onStage("正在保存图片…")
        session.saveProfileImages(JSONObject().put(imageField, mediaId), version)
    } else {
        check(com.altanex.comic.model.ProfileTextRules.canSave(nickname, bio, originalNickname, originalBio)) {
            "昵称不能为空且最多20字，新简介最多15字"
        }
        onStage("正在保存资料…")
        session.saveProfile(
            JSONObject()
                .put("nickname", nickname.trim())
                .put("bio", bio.trim())
                .put("privacy", privacy)
                .put("version", version),
        )
    }
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    onStage(error.message ?: "保存失败，请重试")
    null
}

/**
 * Uploads a locally picked picture and waits for its moderation. Returns the media id, or "" after
 * reporting the failure through onStage.
 */
internal suspend fun uploadProfileLocalImage(
    context: Context,
    session: ServerSession,
    uri: String,
    onStage: (String) -> Unit,
): String = try {
    onStage("正在上传图片…")
    val id = session.uploadReference(context, uri)
    onStage("正在核对图片审核…")
    session.awaitMediaModeration(id)
    id
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    onStage(error.message ?: "图片上传失败")
    ""
}

/**
 * Writes only the given fields of one of the account's client resources (for example
 * "profile-privacy") and returns the server's answer.
 */
internal suspend fun patchClientResource(
    server: ServerSession,
    resource: String,
    payload: kotlinx.serialization.json.JsonObject,
): JSONObject = JSONObject(server.request("/api/client/$resource", "PUT", JSONObject(payload.toString())))
