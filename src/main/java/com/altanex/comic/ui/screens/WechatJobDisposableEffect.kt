/*
 * When the effect is disposed, cancels the Job held in the shared state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class WechatJobDisposableEffect(
    private val wechatJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null Job means there is nothing to cancel.
        wechatJobState.value?.cancel()
    }
}
