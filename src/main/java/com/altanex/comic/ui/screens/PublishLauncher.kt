/*
 * Implements a no-argument callback that starts publishing by passing a fixed set of values to
 * launchPublish each time it is called. Because it implements Function0<Unit>, an instance can go
 * anywhere a () -> Unit is expected. The MutableState fields are shared references, so
 * launchPublish and the composables reading them see the same state.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerPreviewIdentity
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import kotlinx.coroutines.CoroutineScope

/**
 * The plain values such as name, draftId and context are fixed at construction, so a new instance
 * is needed whenever any of them changes.
 */
class PublishLauncher(
    val session: ServerSession,
    val workspace: LocalWorkspace,
    val name: String,
    val identity: ServerPreviewIdentity,
    val scope: CoroutineScope,
    val isPublishing: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val draftId: Long,
    val progress: MutableState<Float>,
    val statusText: MutableState<String>,
    val showDialog: MutableState<Boolean>,
    val isBusy: MutableState<Boolean>,
    val result: MutableState<PublishResult?>,
    val context: Context,
    val message: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // Named arguments keep this call correct even if launchPublish reorders its parameters.
        // Each call forwards the current contents of the same state holders rather than snapshots
        // of them.
        launchPublish(
            session = session,
            workspace = workspace,
            name = name,
            identity = identity,
            scope = scope,
            isPublishing = isPublishing,
            errorMessage = errorMessage,
            draftId = draftId,
            progress = progress,
            statusText = statusText,
            showDialog = showDialog,
            isBusy = isBusy,
            result = result,
            context = context,
            message = message,
        )
    }
}
