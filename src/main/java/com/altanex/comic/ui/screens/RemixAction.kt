/*
 * Wraps a call to remix as a no-argument function object so it can be handed to a click handler.
 * invoke passes all eleven captured values straight through in remix's parameter order. Nothing is
 * evaluated until it runs.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import org.json.JSONObject

private class RemixAction(
    private val server: ServerSession,
    private val id: String,
    private val context: android.content.Context,
    private val onRemix: (JSONObject) -> Unit,
    private val readCache: ServerReadCache,
    private val isActive: androidx.compose.runtime.State<Boolean>,
    private val post: androidx.compose.runtime.MutableState<JSONObject>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val actionRunning: androidx.compose.runtime.MutableState<Boolean>,
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // No work happens here. Any change to post, actionRunning, refreshing or error, and
        // whether onRemix is called, depends only on remix. Argument order must match remix's
        // parameter list.
        remix(
            server,
            id,
            context,
            onRemix,
            readCache,
            isActive,
            post,
            scope,
            actionRunning,
            refreshing,
            error,
        )
    }
}
