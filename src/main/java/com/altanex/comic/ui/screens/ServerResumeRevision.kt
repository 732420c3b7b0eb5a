/*
 * A counter of the host's returns to the foreground, for effects that reload server data after
 * the app comes back: 0 until the first resume after the initial one, then one more per resume.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** The number of times the lifecycle owner resumed after the first time. */
@Composable
fun rememberServerResumeRevision(): Int {
    val owner = LocalLifecycleOwner.current
    val revision = remember(owner) { mutableIntStateOf(0) }
    DisposableEffect(owner) {
        // addObserver replays ON_RESUME to a new observer of a resumed owner, which counts as the first.
        var resumedBefore = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (resumedBefore) revision.intValue++ else resumedBefore = true
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    return revision.intValue
}
