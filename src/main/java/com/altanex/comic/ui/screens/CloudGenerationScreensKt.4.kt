/*
 * These private helpers connect actions on a cloud-generation progress screen to Compose state
 * holders and coroutine work. Each one receives the screen's MutableState values as parameters and
 * changes them directly, so it shares that state with the composable that owns it. Long-running
 * work goes through scope.launch, and busyState is set to true beforehand. Resolving an output
 * into a local asset is handed to cloudProgressResolveLocal, while refresh and import are handed
 * to their task functions.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Finds the output entry whose media_id matches and resolves it again as a retry.
private fun cloudProgressRetryFromOutput(
    onFound: (LocalAsset) -> Unit,
    resultState: MutableState<JSONObject?>,
    outputMediaId: String,
    messageState: MutableState<String>,
    scope: CoroutineScope,
    resolvingState: MutableState<Boolean>,
    resolveKeyState: MutableState<String>,
    session: ServerSession,
    mediaId: String,
    workspace: LocalWorkspace,
    resolveBaseState: MutableIntState,
    context: Context,
) {
    // When there is no result or no "outputs" array, outputs is null and the length falls back to
    // 0, so the search range is empty.
    val outputs = resultState.value?.optJSONArray("outputs")
    // This linear scan keeps the first index whose media_id equals outputMediaId; with no match
    // the result is null.
    val outputIndex = (0 until (outputs?.length() ?: 0)).firstOrNull { index ->
        outputs?.optJSONObject(index)?.optString("media_id") == outputMediaId
    }
    // With no matching entry, the helper only sets a user-facing message and does not resolve
    // anything.
    if (outputIndex == null) {
        messageState.value = "原视频已不可用，请刷新任务"
    } else {
        // The trailing true argument is what sets this call apart from the one in
        // cloudProgressUseOutputAsInput, which leaves it out and so takes the callee's default.
        cloudProgressResolveLocal(
            scope,
            resultState,
            resolvingState,
            resolveKeyState,
            messageState,
            session,
            mediaId,
            workspace,
            resolveBaseState,
            context,
            outputIndex,
            onFound,
            true,
        )
    }
}

// Clears the pending action before running it.
private fun cloudProgressRunPendingAction(
    action: () -> Unit,
    pendingActionState: MutableState<(() -> Unit)?>,
) {
    // The pending slot is cleared before the action runs, so a new pending action stored by that
    // action is not wiped out afterwards.
    pendingActionState.value = null
    action()
}

private fun cloudProgressRetryPreviews(
    previews: CloudImageResultPreviews,
    retryCountState: MutableIntState,
) {
    // The counter goes up by one, for example from 2 to 3, before previews.retry() runs, so
    // anything reading the count sees the new attempt.
    retryCountState.intValue = retryCountState.intValue + 1
    previews.retry()
}

private fun cloudProgressRefresh(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    session: ServerSession,
    taskId: String,
    mediaId: String,
    resultState: MutableState<JSONObject?>,
    retryCountState: MutableIntState,
    messageState: MutableState<String>,
) {
    // busyState becomes true before the coroutine starts, so it is already set when this function
    // returns; the task also receives busyState.
    busyState.value = true
    scope.launch {
        cloudProgressRefreshTask(session, taskId, mediaId, resultState, retryCountState, messageState, busyState)
    }
}

private fun cloudProgressUseOutputAsInput(
    onSelectAsset: (String) -> Unit,
    scope: CoroutineScope,
    resultState: MutableState<JSONObject?>,
    resolvingState: MutableState<Boolean>,
    resolveKeyState: MutableState<String>,
    messageState: MutableState<String>,
    session: ServerSession,
    mediaId: String,
    workspace: LocalWorkspace,
    resolveBaseState: MutableIntState,
    context: Context,
    outputIndex: Int,
) {
    // The callback passes only the resolved asset's id on to onSelectAsset.
    cloudProgressResolveLocal(
        scope,
        resultState,
        resolvingState,
        resolveKeyState,
        messageState,
        session,
        mediaId,
        workspace,
        resolveBaseState,
        context,
        outputIndex,
        { onSelectAsset(it.id) },
    )
}

// Starts an import unless another operation is already running.
private fun cloudProgressImport(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    session: ServerSession,
    workspace: LocalWorkspace,
    mediaId: String,
    messageState: MutableState<String>,
    asset: LocalAsset,
) {
    // The check and the set both happen before the launch, so a second call while busy does
    // nothing. cloudProgressRefresh above has no such check.
    if (!busyState.value) {
        busyState.value = true
        scope.launch {
            cloudProgressImportAsset(session, workspace, asset, mediaId, messageState, busyState)
        }
    }
}
