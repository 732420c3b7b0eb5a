/*
 * Does the same forwarding as RemixAction, wrapping remix as a no-argument function object for a
 * menu entry. The captured states stay shared with the caller. Any writes remix makes to them show
 * up wherever those states are read.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import org.json.JSONObject

private class RemixMenuAction(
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
        // Forwards its constructor values in order and adds no checks of its own. This gives the
        // same result as RemixAction for the same inputs.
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
