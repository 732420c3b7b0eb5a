/*
 * When the effect leaves composition, cancels the job held in the state. Nothing happens if the
 * state is null.
 */
package com.altanex.comic.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class JobCancelOnDispose(
    val jobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        jobState.value?.cancel()
    }
}
