/*
 * Rebuilds the library content from scratch whenever the current server session points to a
 * different server or user, or its read cache epoch moves on, so nothing the content remembered
 * carries over between sessions.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.altanex.comic.data.ServerSession

// Reads the current server session and passes the callbacks to LibraryScreenContent, keyed so the
// content is rebuilt when the server, the signed-in user or the read cache epoch changes.
@Composable
fun LibraryScreen(
    onOpenWork: (Int) -> Unit,
    onCreate: () -> Unit,
    onManageWork: (Int) -> Unit,
    onToggle: (Boolean) -> Unit = {},
    isRefreshing: Boolean = false,
    onDismiss: (() -> Unit)? = null,
    onQueryChange: (String) -> Unit = {},
    onSubmit: (String) -> Unit = {},
    onRetry: () -> Unit = {},
    onOpenComic: ((Int) -> Unit)? = null,
    onProfile: ((org.json.JSONObject) -> Unit)? = null,
    onDelete: ((Int) -> Unit)? = null
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val session = ServerSession.get(context)
    val baseUrl = session.baseUrl
    // A missing profile or a profile without an id both give an empty string, so signed-out
    // sessions on one server and epoch share a key.
    val userId = session.profile?.optString("id").orEmpty()
    // With baseUrl "a", user "7" and epoch 3 the key is "a|7|3"; any change yields a new key and
    // drops the content's remembered state.
    key(baseUrl + "|" + userId + "|" + session.readCacheEpoch) {
        LibraryScreenContent(onOpenWork, onManageWork, onToggle, isRefreshing, onDismiss, onQueryChange, onSubmit, onRetry, onOpenComic, onProfile, onDelete)
    }
}
