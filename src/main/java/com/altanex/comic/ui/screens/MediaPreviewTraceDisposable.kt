/*
 * Compose disposable-effect result: when its effect leaves composition, it calls tracePreview with
 * every captured constructor value, in the same order, plus the stage label "disposed".
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

class MediaPreviewTraceDisposable(
    private val trace: Function1<*, *>,
    private val mediaId: String,
    private val traceToken: Any?,
    private val posterState: MutableState<*>,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
) : DisposableEffectResult {
    override fun dispose() {
        tracePreview(trace, mediaId, traceToken, posterState, origin, server, account, epoch, "disposed")
    }
}
