/*
 * Renders the profile editor's reload button. A click hands serverProfileEditorRun a block that
 * refills the caller's hoisted state holders through serverProfileEditorLoad and then posts a
 * status message. The form fields, originals, privacy, version and image state are all owned by
 * the caller.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ServerProfileEditorActionItem(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    server: ServerSession?,
    accountKey: String,
    imageStage: MutableState<String>,
    nickname: MutableState<String>,
    bio: MutableState<String>,
    originalNickname: MutableState<String>,
    originalBio: MutableState<String>,
    privacy: MutableState<JSONObject>,
    version: MutableIntState,
    loadedAccount: MutableState<String>,
    uploadedImages: MutableState<String>,
    avatar: MutableState<String>,
    background: MutableState<String>
) {
    // The button is disabled whenever busy.value is true.
    TextButton(
        onClick = {
            serverProfileEditorRun(scope, busy, message, server, accountKey, imageStage) {
                serverProfileEditorLoad(server, accountKey, nickname, bio, originalNickname, originalBio, privacy, version, loadedAccount, uploadedImages, avatar, message, background)
                // Because this is set after the load call returns, it replaces any message the
                // load wrote.
                message.value = "已重新加载资料和隐私设置；待上传图片仍保留，请确认后保存"
            }
        },
        enabled = !busy.value
    ) { Text("重新加载") }
}
