/*
 * Shows a button that sets the shared busy flag and then launches submitPendingCloudRequest in the
 * given scope, passing the parsed command, session details and a setter so that call can update
 * busy and error.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.altanex.comic.data.PendingSubmissionStore
import com.altanex.comic.data.ServerSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PendingCloudSubmissionDialogContent(
    parsed: Result<com.altanex.comic.data.PendingCloudCommand>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    server: ServerSession,
    origin: String,
    account: String,
    initiatingEpoch: Long,
    journal: PendingSubmissionStore,
    payload: String,
    onSubmitted: (String) -> Unit,
    error: MutableState<String?>,
) {
    // Delegating to the caller's MutableState lets the setter lambda below write back to it, so
    // every holder of that state recomposes.
    var busy by busy
    // Enabled only when idle and parsed succeeded, so repeated taps cannot start a second
    // coroutine.
    TextButton(
        onClick = {
        busy = true
        scope.launch {
            submitPendingCloudRequest(
                parsed = parsed,
                server = server,
                journal = journal,
                origin = origin,
                account = account,
                payload = payload,
                onSubmitted = onSubmitted,
                initiatingEpoch = initiatingEpoch,
                error = error,
                busy = { busy = it },
            )
        }
    },
        enabled = !busy && parsed.isSuccess,
    ) {
        // The label swaps to a progress text while busy is true.
        Text(if (busy) "正在核对…" else "核对 / 重试原请求")
    }
}
