/*
 * Renders the action cells of a server work's share sheet and wires each one to server calls and
 * shared Compose state. The delete cell appears only for the post's own author, and tapping it
 * only closes the sheet and raises the deleting flag. A second cell builds a share link and hands
 * text to the system chooser. A third revokes the held token and reloads sharing. Both network
 * cells run their work through action, passing actionRunningState as busyState.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The click lambdas read and write the MutableState fields, so every change is visible to whoever
 * owns them; busy and shareEnabled are plain values fixed at construction that only gate enabled.
 */
private class ServerWorkScreenActions(
    private val account: String,
    private val busy: Boolean,
    private val showShareState: MutableState<Boolean>,
    private val deletingState: MutableState<Boolean>,
    private val shareEnabled: Boolean,
    private val actionRunningState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val isActiveState: State<Boolean>,
    private val readCache: ServerReadCache,
    private val errorState: MutableState<String>,
    private val scope: CoroutineScope,
    private val postState: MutableState<JSONObject?>,
    private val shareState: MutableState<String>,
    private val tokenState: MutableState<String>,
    private val shareNoticeState: MutableState<String>,
    private val server: ServerSession,
    private val id: String,
    private val context: Context,
) {
    /**
     * Each onClick is wrapped in remember keyed on the values it captures, so a new lambda is
     * built only when one of those keys changes.
     */
    @Composable
    operator fun invoke(cell: Modifier) {
        val post = postValue(postState)
        // A null post skips optString, and null never equals account, so the delete cell stays
        // hidden until a post is loaded.
        if (post?.optString("user_id") == account) {
            LanhuShareOption(
                label = "删除",
                modifier = cell,
                icon = Icons.Outlined.DeleteOutline,
                enabled = !busy,
                onClick =
                    remember(showShareState, deletingState) {
                        {
                            // Closes the share sheet before raising the deleting flag; this cell
                            // makes no server call itself.
                            setShowShare(showShareState, value = false)
                            setDeleting(deletingState, value = true)
                        }
                    },
            )
        }
        // Although labelled "more", this always-shown cell shares the work, and it is gated by
        // shareEnabled rather than busy.
        LanhuShareOption(
            label = "更多",
            modifier = cell,
            icon = Icons.Outlined.MoreHoriz,
            enabled = shareEnabled,
            onClick =
                remember(
                    actionRunningState,
                    refreshingState,
                    isActiveState,
                    readCache,
                    errorState,
                    scope,
                    postState,
                    shareState,
                    tokenState,
                    shareNoticeState,
                    server,
                    id,
                    context,
                ) {
                    {
                        action(
                            scope = scope,
                            busyState = actionRunningState,
                            refreshingState = refreshingState,
                            isActiveState = isActiveState,
                            readCache = readCache,
                            errorState = errorState,
                        ) {
                            // The link is fetched before the chooser; if shareLink throws, no
                            // intent is launched and no notice is set.
                            val link = shareLink(server, id, shareState, tokenState, shareNoticeState, readCache)
                            // createChooser wraps a text/plain ACTION_SEND, whose text
                            // shareMessage builds from the post and the link, so an app picker is
                            // shown each time.
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, shareMessage(postState, link)),
                                    "分享作品链接",
                                ),
                            )
                            // The notice only says the system sheet was opened, since
                            // startActivity returns before the target app sends anything.
                            setShareNotice(shareNoticeState, "已调起系统分享，发送结果以目标应用为准")
                        }
                    }
                },
        )
        // Revoking is offered only while a non-blank token is held; an empty or whitespace token
        // hides the cell.
        if (tokenValue(tokenState).isNotBlank()) {
            LanhuShareOption(
                label = "撤回旧链接",
                modifier = cell,
                icon = Icons.Outlined.DeleteOutline,
                enabled = !busy,
                onClick =
                    remember(
                        actionRunningState,
                        refreshingState,
                        isActiveState,
                        readCache,
                        errorState,
                        scope,
                        server,
                        tokenState,
                        shareState,
                        shareNoticeState,
                        id,
                    ) {
                        {
                            action(
                                scope = scope,
                                busyState = actionRunningState,
                                refreshingState = refreshingState,
                                isActiveState = isActiveState,
                                readCache = readCache,
                                errorState = errorState,
                            ) {
                                server.request(path = "/api/client/shares/${tokenValue(tokenState).encoded()}", method = "DELETE")
                                // The account check runs after the DELETE returns; if it fails,
                                // error throws IllegalStateException, so the reload and the
                                // revoked notice are skipped.
                                if (!ownerCurrent(readCache)) error("账号已改变，请重新操作")
                                loadSharing(server, id, shareState, tokenState, shareNoticeState, readCache)
                                setShareNotice(shareNoticeState, "旧链接已撤回")
                            }
                        }
                    },
            )
        }
    }
}
