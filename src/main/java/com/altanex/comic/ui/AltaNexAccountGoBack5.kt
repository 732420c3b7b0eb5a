/*
 * A no-argument callback that keeps five state holders (a string list, three nullable strings and
 * a Destination) and delegates to altaNexAccountGoBack each time it fires.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack5(
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val destination: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * Because only references are stored, this instance and the other GoBack instances can point
     * at the same holders and act on one shared state.
     */
    override fun invoke() = altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
