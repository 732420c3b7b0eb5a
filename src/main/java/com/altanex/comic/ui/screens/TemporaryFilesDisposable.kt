/*
 * Compose disposable-effect result that, when disposed, passes its temporary file set, workspace
 * and context to releaseTemporary.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.altanex.comic.model.LocalWorkspace

private class TemporaryFilesDisposable(
    private val temporaryFiles: Set<String>,
    private val workspace: LocalWorkspace?,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() = releaseTemporary(temporaryFiles, workspace, context)
}
