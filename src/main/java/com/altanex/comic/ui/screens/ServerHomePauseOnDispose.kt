/*
 * Effect disposal hook that pauses the home content when its effect ends or restarts.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class ServerHomePauseOnDispose(
    private val home: ServerHomeContent,
) : DisposableEffectResult {
    override fun dispose() = home.pause()
}
