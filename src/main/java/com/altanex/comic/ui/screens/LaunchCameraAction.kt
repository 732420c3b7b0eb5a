/*
 * Packages a camera launch as a no-argument function object that can serve as a click callback.
 * Calling it forwards all eight captured values, unchanged and in constructor order, to
 * launchCamera. The launchers and MutableState holders go by reference, so launchCamera works on
 * the screen's live state.
 */
package com.altanex.comic.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.altanex.comic.media.GalleryMediaRepository
import com.altanex.comic.media.GalleryPickerConfig

internal class LaunchCameraAction(
    private val systemConfig: GalleryPickerConfig,
    private val repository: GalleryMediaRepository,
    private val sessionId: String,
    private val videoCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val busy: MutableState<Boolean>,
    private val pendingCamera: MutableState<String>,
    private val notice: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        launchCamera(systemConfig, repository, sessionId, videoCamera, camera, busy, pendingCamera, notice)
    }
}
