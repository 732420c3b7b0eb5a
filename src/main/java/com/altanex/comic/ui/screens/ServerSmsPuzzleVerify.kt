/*
 * Builds a suspending callback that runs verifyServerSmsPuzzle with the puzzle's shared state,
 * session, phone and completion handler.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda ignores both its CoroutineScope and Float arguments. The captured scope and
 * position state are passed instead, so the caller's scope and value have no effect here.
 */
internal fun serverSmsPuzzleVerifyAction(
    scope: CoroutineScope,
    challenge: MutableState<ServerPuzzle?>,
    busy: MutableState<Boolean>,
    complete: MutableState<Boolean>,
    refreshFailed: MutableState<Boolean>,
    notice: MutableState<String>,
    position: MutableFloatState,
    server: ServerSession,
    phone: String,
    onCompleted: (String) -> Unit,
    sessionIdentity: String,
    onCompletionDismissed: MutableState<Boolean>,
): suspend (CoroutineScope, Float) -> Unit = { _, _ ->
    verifyServerSmsPuzzle(
        scope = scope,
        challenge = challenge,
        busy = busy,
        complete = complete,
        refreshFailed = refreshFailed,
        notice = notice,
        position = position,
        server = server,
        phone = phone,
        onCompleted = onCompleted,
        sessionIdentity = sessionIdentity,
        onCompletionDismissed = onCompletionDismissed,
    )
}
