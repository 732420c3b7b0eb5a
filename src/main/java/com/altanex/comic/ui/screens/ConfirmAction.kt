/*
 * Captures everything confirm needs into a no-argument callback. The selected list and the initial
 * key map are held as given. History, the confirm callback, busy, notice, active and importJob are
 * holders, so confirm reads their values when it runs.
 */
package com.altanex.comic.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryMediaRepository
import com.altanex.comic.media.GalleryPickerConfig
import com.altanex.comic.media.GallerySelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ConfirmAction(
    private val selected: List<GalleryMedia>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val repository: GalleryMediaRepository,
    private val config: GalleryPickerConfig,
    private val sessionId: String,
    private val latestHistory: State<List<GalleryMedia>>,
    private val active: MutableState<Boolean>,
    private val initialSelectionKeys: Map<Uri, String>,
    private val latestConfirm: State<(List<GallerySelection>) -> Unit>,
    private val importJob: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        // Every holder is passed by reference, so anything confirm writes into busy, notice,
        // active or importJob is seen by other code that reads the same holder.
        confirm(
            selected,
            scope,
            busy,
            notice,
            repository,
            config,
            sessionId,
            latestHistory,
            active,
            initialSelectionKeys,
            latestConfirm,
            importJob,
        )
    }
}
