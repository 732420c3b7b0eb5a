/*
 * Renders one cloud task row in a lazy list by wrapping cloudTaskBoxContent in a full-width,
 * centered BoxWithConstraints. Every argument is passed on unchanged by name. The task data,
 * output selection and safety details, along with the mutable playback, export and full-screen
 * flags, belong to the caller and are shared with the inner content.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.SingleExportStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * Because this is an extension on LazyItemScope, it can only be called inside a lazy list item
 * block. The MutableState parameters let the inner content write back preview, playback, export
 * and full-screen changes that the caller then observes.
 */
@Composable
private fun LazyItemScope.CloudTaskItemContent(
    resultRatio: Float,
    remoteVideo: Boolean,
    mediaId: String?,
    privatePlayerAsset: MutableState<LocalAsset?>,
    privatePosterRatio: MutableState<Float>,
    busy: Boolean,
    privatePlaybackRequested: MutableState<Boolean>,
    displayAsset: LocalAsset?,
    output: JSONObject?,
    exportPresentation: SingleExportStatus,
    templateSingle: Boolean,
    index: Int,
    outputs: JSONArray?,
    exporting: MutableState<Boolean>,
    fullScreen: MutableState<Boolean>,
    waitingForOutput: Boolean,
    task: JSONObject?,
    taskReadFailed: Boolean,
    allowed: Boolean,
    safety: JSONObject?,
    retiredTask: Boolean,
    state: String?,
    video: Boolean,
    safetyMessage: String?,
    exportStatus: MutableState<SingleExportStatus?>,
) {
    // The constraints scope is open to cloudTaskBoxContent, and fillMaxWidth makes those
    // constraints span the whole list width rather than the content's own size.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        cloudTaskBoxContent(
            resultRatio = resultRatio,
            remoteVideo = remoteVideo,
            mediaId = mediaId,
            privatePlayerAsset = privatePlayerAsset,
            privatePosterRatio = privatePosterRatio,
            busy = busy,
            privatePlaybackRequested = privatePlaybackRequested,
            displayAsset = displayAsset,
            output = output,
            exportPresentation = exportPresentation,
            templateSingle = templateSingle,
            index = index,
            outputs = outputs,
            exporting = exporting,
            fullScreen = fullScreen,
            waitingForOutput = waitingForOutput,
            task = task,
            taskReadFailed = taskReadFailed,
            allowed = allowed,
            safety = safety,
            retiredTask = retiredTask,
            state = state,
            video = video,
            safetyMessage = safetyMessage,
            exportStatus = exportStatus,
        )
    }
}
