/*
 * A shared singleton semantics block whose body does nothing, so it can be passed wherever such a
 * receiver lambda is required.
 */
package com.altanex.comic.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Clears all semantics without setting any new ones.
private object ClearSemanticsNoop : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
    }
}
