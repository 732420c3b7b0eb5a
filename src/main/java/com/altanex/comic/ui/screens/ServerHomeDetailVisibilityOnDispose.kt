/*
 * Effect disposal hook that reports the detail as hidden by passing false to the callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class ServerHomeDetailVisibilityOnDispose(
    private val onDetailVisibilityChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onDetailVisibilityChanged(false)
}
