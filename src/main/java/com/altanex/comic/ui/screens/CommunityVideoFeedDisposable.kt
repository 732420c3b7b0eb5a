/*
 * On dispose, calls the callback currently held in the State with false, but only if
 * visibleInlined was true at construction.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class CommunityVideoFeedDisposable(
    private val visibleInlined: Boolean,
    private val notifyDelegateInlined: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        if (visibleInlined) notifyDelegateInlined.value(false)
    }
}
