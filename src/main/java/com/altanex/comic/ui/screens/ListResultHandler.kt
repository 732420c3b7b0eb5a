/*
 * Adapts handleListResult into a one-argument callback that receives a list of MangaChapter. The
 * constructor values are captured once, and every invocation forwards them together with the
 * incoming list.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerPreviewIdentity
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace

class ListResultHandler(
    val context: Context,
    val isLoading: MutableState<Boolean>,
    val errors: MutableState<PublishValidationErrors?>,
    val name: String,
    val session: ServerSession,
    val draftId: Long,
    val identity: ServerPreviewIdentity,
    val selected: MutableState<LocalWorkspace?>,
    val workspace: LocalWorkspace?,
    val showDialog: MutableState<Boolean>,
    val isBusy: MutableState<Boolean>,
) : Function1<List<MangaChapter>, Unit> {
    override operator fun invoke(result: List<MangaChapter>) {
        // Arguments are positional, so this order must match handleListResult's parameter list
        // exactly. The list received here goes last, and workspace may be null.
        handleListResult(
            context,
            isLoading,
            errors,
            name,
            session,
            draftId,
            identity,
            selected,
            workspace,
            showDialog,
            isBusy,
            result,
        )
    }
}
