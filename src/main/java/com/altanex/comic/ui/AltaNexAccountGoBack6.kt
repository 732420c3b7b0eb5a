/*
 * Wraps the same five-holder call to altaNexAccountGoBack as the other GoBack adapters: a
 * string-list state, three nullable-string states and a Destination state.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack6(
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val destination: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * Invocation takes no input of its own, so the call's effect depends entirely on the captured
     * holders and their values at the time it runs.
     */
    override fun invoke() = altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
