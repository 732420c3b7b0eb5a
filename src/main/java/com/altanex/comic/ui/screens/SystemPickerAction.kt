/*
 * Wraps systemPicker as a no-argument callback. It carries two picker configs and three launchers:
 * one that yields a single optional Uri, one that yields a Uri list, and one that takes a string
 * array. systemPicker chooses among them and can update the shared busy and notice.
 */
package com.altanex.comic.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import com.altanex.comic.media.GalleryPickerConfig

internal class SystemPickerAction(
    private val systemConfig: GalleryPickerConfig,
    private val config: GalleryPickerConfig,
    private val singlePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val multiPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val documents: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        systemPicker(systemConfig, config, singlePicker, multiPicker, documents, busy, notice)
    }
}
