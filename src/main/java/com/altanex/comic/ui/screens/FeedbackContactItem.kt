/*
 * Renders the feedback contact row from a shared MutableState: it reads the current text during
 * composition, so edits recompose it, and stores changes through a truncating callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.text.take

private class FeedbackContactItem(
    private val contactState: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val contact = contactState.value
        // The callback is remembered per contactState object, so recompositions reuse one lambda;
        // for example, 70 typed characters store only the first 60.
        LanhuFeedbackContact(
            contact = contact,
            onChange = remember(contactState) { { value ->
                // Contact input is capped at 60 characters.
                contactState.value = value.take(60)
            } }
        )
    }
}
