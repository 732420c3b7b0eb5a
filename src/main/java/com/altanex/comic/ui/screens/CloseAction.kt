/*
 * Binds the repository, session id and shared state into a no-argument callback for close.
 * latestDismiss is passed as a State holder rather than a plain lambda, so close gets the holder
 * itself.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.media.GalleryMediaRepository
import kotlinx.coroutines.Job

internal class CloseAction(
    private val repository: GalleryMediaRepository,
    private val sessionId: String,
    private val active: MutableState<Boolean>,
    private val importJob: MutableState<Job?>,
    private val latestDismiss: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        close(repository, sessionId, active, importJob, latestDismiss)
    }
}
