/*
 * Decides which creation modes the screen may offer and whether loading server capabilities
 * failed. A keyed LaunchedEffect asks the session to load capabilities, then the composable reads
 * the session's capabilities JSON to build two mode sets. The returned availability carries a
 * retry callback that bumps a counter, which restarts the effect.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.model.VideoModelCapability

import java.util.concurrent.CancellationException

@Composable
fun rememberCreationEntryAvailability(preferRecent: Boolean = false): CreationEntryAvailability {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val hasExplicitServerConfig = session.enabled
    // Developer access counts only when no server is configured, and then every mode is offered
    // whatever the capabilities say.
    val developerOverrideActive = !hasExplicitServerConfig && DeveloperAccess.enabled
    val resumeRevision = rememberServerResumeRevision()
    // Keyed on the base URL, so switching servers clears both the failure flag and the retry
    // count.
    val failed = remember(session.baseUrl) { mutableStateOf(false) }
    val retryRevision = remember(session.baseUrl) { mutableIntStateOf(0) }

    // The effect reruns whenever any key changes, including after the retry callback increments
    // retryRevision.
    LaunchedEffect(session.baseUrl, resumeRevision, developerOverrideActive, retryRevision.intValue) {
        failed.value = false
        // With no server enabled, the effect only clears the failure flag and never loads.
        if (!session.enabled) return@LaunchedEffect
        try {
            // Only the very first load (no resume, no retry) may prefer recent data.
            session.capabilities(
                preferRecent && resumeRevision == 0 && retryRevision.intValue == 0,
            )
        } catch (error: CancellationException) {
            // Rethrown so that cancellation, when keys change or the composition leaves, ends the
            // coroutine instead of being shown as a failure.
            throw error
        } catch (_: Exception) {
            failed.value = true
        }
    }

    val capabilities = session.capabilities
    val generationCapabilities = capabilities.optJSONObject("generation")
    val modes = if (developerOverrideActive) {
        CreationMode.entries.toSet()
    } else {
        val fromVideo = VideoModelCapability.read(capabilities).flatMap { it.modes }
        val fromImage = ImageModelCapability.read(capabilities).flatMap { it.modes }
        (fromVideo + fromImage).toSet()
    }
    // A mode family counts as present when the generation object has its array at all, even an
    // empty one. For example, a lone empty videoModels array yields every video mode and no image
    // modes.
    val developerFallbackModes = if (developerOverrideActive) {
        CreationMode.entries.toSet()
    } else {
        buildSet {
            if (generationCapabilities?.optJSONArray("videoModels") != null) {
                addAll(CreationMode.entries.filter { it.isVideo })
            }
            if (generationCapabilities?.optJSONArray("imageModels") != null) {
                addAll(CreationMode.entries.filter { !it.isVideo })
            }
        }
    }

    return CreationEntryAvailability(
        modes,
        developerFallbackModes,
        failed.value,
        { retryRevision.intValue += 1 },
    )
}

@Composable
fun rememberAvailableCreationModes(): Set<CreationMode> = rememberCreationEntryAvailability().modes

/**
 * A null mode, like any non-video mode, gets the image message.
 */
fun creationUnavailableMessage(mode: CreationMode?): String =
    if (mode?.isVideo == true) "视频生成暂未开放" else "图片生成暂未开放"
