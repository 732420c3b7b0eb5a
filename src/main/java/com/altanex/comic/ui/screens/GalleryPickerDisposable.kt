/*
 * Tears down the picker screen when its DisposableEffect leaves composition. It detaches the
 * lifecycle observer, clears the shared active flag, cancels any import job, and then may delete
 * the session's temporary media.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.altanex.comic.media.GalleryMediaRepository
import kotlinx.coroutines.Job

internal class GalleryPickerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val repository: GalleryMediaRepository,
    private val sessionId: String,
    private val active: MutableState<Boolean>,
    private val importJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no later lifecycle event reaches it during teardown.
        lifecycle.removeObserver(observer)
        active.value = false
        // If no import job was stored, the safe call does nothing.
        importJob.value?.cancel()
        // If no activity is found, the check below is not true, so cleanup still runs.
        val activity = context.galleryActivity()
        // Temporary files survive a configuration change so the recreated screen can reuse them.
        if (activity?.isChangingConfigurations != true) {
            repository.cleanupTemporary(sessionId)
        }
    }
}
