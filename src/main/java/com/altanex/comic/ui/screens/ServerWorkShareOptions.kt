/*
 * Builds the four share-sheet options for a server-hosted work: WeChat friend, WeChat timeline,
 * copy link and download. Each option's click handler is a remembered lambda that passes its work,
 * together with the shared running, refreshing, active and read-cache state, to `action`. The
 * WeChat and copy-link paths resolve a share URL from the `share` and `token` states. The download
 * path stores the fetched file in `exportAsset`, but only if the same post is still on screen.
 * Successful actions close the sheet by clearing `showShare`.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.altanex.comic.data.DownloadPurpose
import com.altanex.comic.data.ServerSession
import com.altanex.comic.integrations.NativeProviders
import com.altanex.comic.integrations.activity
import com.altanex.comic.model.LocalAsset
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the screen's state holders so the options can read and write them. `busy` and
 * `shareEnabled` are plain values fixed for this instance; every other field is a live state
 * object.
 */
internal class ServerWorkShareOptions(
    private val busy: Boolean,
    private val shareEnabled: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val error: MutableState<String>,
    private val showShare: MutableState<Boolean>,
    private val post: MutableState<JSONObject?>,
    private val id: String,
    private val server: ServerSession,
    private val token: MutableState<String>,
    private val share: MutableState<String>,
    private val shareNotice: MutableState<String>,
    private val exportAsset: MutableState<Pair<LocalAsset, String>?>,
    private val readCache: ServerReadCache,
    private val isActive: State<Boolean>,
    private val actionRunning: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(cell: Modifier) {
        // The keys are the state holder objects themselves, not their values, so the lambda
        // survives recompositions and reads current values only when clicked.
        val wechatFriend = remember(
            actionRunning,
            refreshing,
            isActive,
            readCache,
            error,
            scope,
            context,
            server,
            share,
            token,
            shareNotice,
            id,
            post,
            showShare,
        ) {
            {
                // Only the `timeline` flag differs from the timeline option below.
                invokeWechat(
                    context = context,
                    scope = scope,
                    error = error,
                    showShare = showShare,
                    post = post,
                    id = id,
                    server = server,
                    token = token,
                    share = share,
                    shareNotice = shareNotice,
                    timeline = false,
                    actionRunning = actionRunning,
                    refreshing = refreshing,
                    isActive = isActive,
                    readCache = readCache,
                )
            }
        }
        // Disabled whenever `shareEnabled` is false, even if nothing is busy.
        LanhuShareOption("微信朋友", cell, iconKey = "wechat_friend", enabled = shareEnabled, action = wechatFriend)

        val wechatTimeline = remember(
            actionRunning,
            refreshing,
            isActive,
            readCache,
            error,
            scope,
            context,
            server,
            share,
            token,
            shareNotice,
            id,
            post,
            showShare,
        ) {
            {
                // Same call as the friend option, with `timeline = true` selecting the timeline
                // target.
                invokeWechat(
                    context = context,
                    scope = scope,
                    error = error,
                    showShare = showShare,
                    post = post,
                    id = id,
                    server = server,
                    token = token,
                    share = share,
                    shareNotice = shareNotice,
                    timeline = true,
                    actionRunning = actionRunning,
                    refreshing = refreshing,
                    isActive = isActive,
                    readCache = readCache,
                )
            }
        }
        LanhuShareOption("朋友圈", cell, iconKey = "wechat_timeline", enabled = shareEnabled, action = wechatTimeline)

        // The key list matches the WeChat lambdas' keys, listed in a different order.
        val copyLink = remember(
            actionRunning,
            refreshing,
            isActive,
            readCache,
            error,
            scope,
            context,
            post,
            id,
            server,
            token,
            share,
            shareNotice,
            showShare,
        ) {
            {
                // The link is resolved and copied inside `action`, so it uses the same running,
                // refreshing and error state as the other options.
                action(scope, actionRunning, refreshing, isActive, readCache, error) {
                    copyShareLink(
                        context = context,
                        server = server,
                        id = id,
                        token = token,
                        share = share,
                        shareNotice = shareNotice,
                        readCache = readCache,
                        post = post,
                        showShare = showShare,
                    )
                }
            }
        }
        LanhuShareOption("复制链接", cell, Icons.Outlined.Link, enabled = shareEnabled, action = copyLink)

        // The keys add `exportAsset` and leave out the share-link states, which this lambda does
        // not read.
        val download = remember(
            actionRunning,
            refreshing,
            isActive,
            readCache,
            error,
            scope,
            post,
            server,
            context,
            exportAsset,
            showShare,
        ) {
            {
                action(scope, actionRunning, refreshing, isActive, readCache, error) {
                    // Throws if no post is loaded, so no download starts without a post.
                    val currentPost = requireNotNull(post.value)
                    // `optString` returns an empty string for a missing key. A post with no
                    // `mime_type` is therefore downloaded as a non-video.
                    val media = currentPost.optString("mime_type").startsWith("video/")
                    // `getString` throws when `media_id` is absent. This ends the action before
                    // any download.
                    val mediaId = currentPost.getString("media_id")
                    val local =
                        server.downloadResult(
                            context,
                            mediaId,
                            media,
                            purpose = DownloadPurpose.SAVE_ORIGINAL,
                        )
                    // Drop the download if the session, screen or shown post changed meanwhile.
                    if (!ownerCurrent(readCache) || !isActive.value || post.value?.label("media_id") != mediaId) {
                        // Passes the stale result to `releaseSocialExport`, then returns without
                        // touching `exportAsset` or the sheet.
                        releaseSocialExport(context, local)
                        return@action
                    }
                    // Pairs the asset with its media id. The id comparison above uses the value
                    // captured before the download, not any later one.
                    exportAsset.value =
                        LocalAsset(-1, local, currentPost.label("title"), media) to mediaId
                    // The sheet closes only after a download that was kept.
                    showShare.value = false
                }
            }
        }
        // Depends on `!busy` rather than `shareEnabled`, so downloading stays possible when
        // sharing is off.
        LanhuShareOption("下载", cell, Icons.Outlined.FileDownload, enabled = !busy, action = download)
    }
}

/**
 * Sends a WeChat webpage share for post `id`. The `timeline` flag chooses the timeline target
 * instead of a friend chat.
 */
private fun invokeWechat(
    context: Context,
    scope: CoroutineScope,
    error: MutableState<String>,
    showShare: MutableState<Boolean>,
    post: MutableState<JSONObject?>,
    id: String,
    server: ServerSession,
    token: MutableState<String>,
    share: MutableState<String>,
    shareNotice: MutableState<String>,
    timeline: Boolean,
    actionRunning: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    isActive: State<Boolean>,
    readCache: ServerReadCache,
) {
    action(scope, actionRunning, refreshing, isActive, readCache, error) {
        // Fails with a user-facing message when the context has no activity to host the share.
        val activity = checkNotNull(context.activity()) { "无法获取分享界面" }
        // The return value is not used here. The ownership check runs after this call, so a
        // session change during the call is caught.
        server.capabilities()
        check(ownerCurrent(readCache)) { "连接或登录状态已改变，请重新操作" }
        // The URL comes from `shareLink` using the current `share` and `token` states.
        val url =
            shareLink(
                server,
                id,
                share,
                token,
                shareNotice,
                readCache,
            )
        // The title falls back to the default text when there is no post or its title is blank.
        // The description falls back to an empty string.
        NativeProviders.shareWebpage(
            activity = activity,
            appId = server.wechatAppId(),
            url = url,
            title = post.value?.label("title")?.ifBlank { "AI作品" } ?: "AI作品",
            timeline = timeline,
            description = post.value?.label("description").orEmpty(),
        )
        // Reached only if every step above returned without throwing.
        showShare.value = false
    }
}
