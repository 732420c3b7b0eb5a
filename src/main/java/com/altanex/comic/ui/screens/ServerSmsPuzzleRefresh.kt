/*
 * Builds a no-argument callback that hands the puzzle's shared Compose state, scope, session,
 * phone and session identity to refreshServerSmsPuzzle.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

/**
 * The states are captured by reference. The callback therefore reads and writes the values they
 * hold when it runs, not when it was built.
 */
internal fun serverSmsPuzzleRefreshAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    complete: MutableState<Boolean>,
    notice: MutableState<String>,
    challenge: MutableState<ServerPuzzle?>,
    position: MutableFloatState,
    refreshFailed: MutableState<Boolean>,
    server: ServerSession,
    phone: String,
    sessionIdentity: String,
    onCompletionDismissed: MutableState<Boolean>,
): () -> Unit = {
    refreshServerSmsPuzzle(
        scope = scope,
        busy = busy,
        complete = complete,
        notice = notice,
        challenge = challenge,
        position = position,
        refreshFailed = refreshFailed,
        server = server,
        phone = phone,
        sessionIdentity = sessionIdentity,
        onCompletionDismissed = onCompletionDismissed,
    )
}
