/*
 * Captures a string-list state, three nullable-string states and a Destination state, and forwards
 * all five to altaNexAccountGoBack each time this no-argument callback is invoked.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack1(
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val destination: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * The holders themselves are passed, not their current values, so the call works on the same
     * live state the creator of this callback owns.
     */
    override fun invoke() = altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
