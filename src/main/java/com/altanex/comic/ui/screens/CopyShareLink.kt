/*
 * Gets a share link for the post, builds the share text from the post and that link, and copies
 * the text to the clipboard. It then closes the share sheet and shows copy feedback.
 */
package com.altanex.comic.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ShareFeedback
import org.json.JSONObject

internal suspend fun copyShareLink(
    context: Context,
    server: ServerSession,
    id: String,
    share: MutableState<String>,
    token: MutableState<String>,
    shareNotice: MutableState<String>,
    readCache: ServerReadCache,
    post: MutableState<JSONObject?>,
    showShare: MutableState<Boolean>
) {
    // The feedback scope is read before the suspending link call and reused afterwards for the
    // copied notice.
    val scope = ShareFeedback.scopeKey(context)
    val link = shareLink(server, id, share, token, shareNotice, readCache)
    val text = shareMessage(post, link)
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // setPrimaryClip replaces any clip already on the clipboard.
    clipboard.setPrimaryClip(ClipData.newPlainText("\u4f5c\u54c1\u94fe\u63a5", text))
    showShare.value = false
    ShareFeedback.copied(context, scope)
}
