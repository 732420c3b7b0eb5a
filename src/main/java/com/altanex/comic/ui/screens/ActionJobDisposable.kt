/*
 * Cancels a coroutine job when its Compose effect is disposed.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

/**
 * Result of `onDispose`: cancels the job currently held in the first slot of [actionJob], if any.
 */
internal class ActionJobDisposable(private val actionJob: Array<Job?>) : DisposableEffectResult {
    /**
     * Reads slot 0 at dispose, so a job stored after construction is still cancelled.
     */
    override fun dispose() { actionJob[0]?.cancel() }
}
