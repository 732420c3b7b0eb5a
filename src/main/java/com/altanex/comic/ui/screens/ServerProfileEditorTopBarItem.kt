/*
 * Renders the top bar of the profile editor, where the shared editor state names the open section
 * and a blank value means the section list. The title, back behaviour and action label are all
 * read from that state. The action closes the privacy section, reloads the profile on the section
 * list, or builds a save operation with saveProfileAction; runProfileAction runs the reload or the
 * save together with the busy, message and image-stage states.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DetailTopBar
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the same state holders as the rest of the editor screen, so writes to editor, busy or
 * message here are the values the rows and sections also read.
 */
private class ServerProfileEditorTopBarItem(
    private val editor: MutableState<String>,
    private val initialSection: String,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val server: ServerSession?,
    private val accountKey: String?,
    private val imageStage: MutableState<String>,
    private val nickname: MutableState<String>,
    private val bio: MutableState<String>,
    private val originalNickname: MutableState<String>,
    private val originalBio: MutableState<String>,
    private val privacy: MutableState<JSONObject>,
    private val version: MutableIntState,
    private val loadedAccount: MutableState<String>,
    private val uploadedImages: MutableState<String>,
    private val avatar: MutableState<String>,
    private val background: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Box(modifier = Modifier.padding(start = 0.dp, top = 7.dp, end = 0.dp, bottom = 7.dp), contentAlignment = Alignment.TopStart) {
            // The remember calls below are keyed on the state holder objects, not on their values,
            // so each lambda survives edits and reads .value only when clicked; a blank or unknown
            // editor value gets the general profile title.
            DetailTopBar(
                title = when (editor.value) {
                    "昵称" -> "修改昵称"
                    "头像" -> "更换头像"
                    "背景" -> "更换背景"
                    "简介" -> "个人简介"
                    "隐私设置" -> "隐私设置"
                    else -> "个人资料"
                },
                onBack = remember(editor, initialSection, onBack) {
                    {
                        // A section that was opened directly on entry leaves the screen on back:
                        // with initialSection "头像", back from "头像" calls onBack. A section reached
                        // from the list, such as "昵称" under a different initialSection, clears
                        // editor and returns to the list.
                        if (editor.value.isBlank() || editor.value == initialSection) onBack() else editor.value = ""
                    }
                },
                actionText = when {
                    // The blank list gets the reload label first, so the busy check below never
                    // applies to it.
                    editor.value.isBlank() -> "重新加载"
                    // Every section except privacy gets no action text, and privacy also loses it
                    // while busy is true, so the done label appears only for an idle privacy
                    // section.
                    editor.value != "隐私设置" || busy.value -> null
                    else -> "完成"
                },
                onAction = remember(editor, initialSection, onBack, busy, message, scope, server, accountKey, imageStage, nickname, bio, originalNickname, originalBio, privacy, version, loadedAccount, uploadedImages, avatar, background) {
                    {
                        // Privacy changes are not saved here: done closes the section by the same
                        // rule as back.
                        if (editor.value == "隐私设置") {
                            if (editor.value == initialSection) onBack() else editor.value = ""
                        } else if (editor.value.isBlank()) {
                            // The section list's reload refills the holders, as the editor's
                            // reload button does.
                            runProfileAction(scope, busy, message, server, accountKey, imageStage) {
                                serverProfileEditorLoad(server, accountKey.orEmpty(), nickname, bio, originalNickname, originalBio, privacy, version, loadedAccount, uploadedImages, avatar, message, background)
                            }
                        } else {
                            // Outside the privacy section, the action hands saveProfileAction's
                            // operation to runProfileAction, which shares busy, message and
                            // imageStage with this bar; uploadedImages goes in as current.
                            runProfileAction(
                                scope = scope,
                                busy = busy,
                                message = message,
                                activeServer = server,
                                accountKey = accountKey,
                                imageStage = imageStage,
                                operation = saveProfileAction(
                                    server = server,
                                    accountKey = accountKey,
                                    nickname = nickname,
                                    bio = bio,
                                    originalNickname = originalNickname,
                                    originalBio = originalBio,
                                    privacy = privacy,
                                    version = version,
                                    loadedAccount = loadedAccount,
                                    current = uploadedImages,
                                    avatar = avatar,
                                    message = message,
                                    background = background
                                )
                            )
                        }
                    }
                }
            )
        }
    }
}
