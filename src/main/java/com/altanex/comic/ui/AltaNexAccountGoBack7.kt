/*
 * Stores a string-list state, three nullable-string states and a Destination state, then calls
 * altaNexAccountGoBack with them whenever this Function0 is invoked.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack7(
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val destination: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * The holders are forwarded directly, with no check or transformation, so any null held in the
     * string states reaches altaNexAccountGoBack as is.
     */
    override fun invoke() = altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
