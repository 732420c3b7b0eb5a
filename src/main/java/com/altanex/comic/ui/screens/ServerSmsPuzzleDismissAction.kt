/*
 * Packs the dismiss call and its flag state into a no-argument callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

internal fun serverSmsPuzzleDismissAction(
    onDismiss: () -> Unit,
    onCompletionDismissed: MutableState<Boolean>
): () -> Unit = { dismissServerSmsPuzzle(onDismiss, onCompletionDismissed) }
