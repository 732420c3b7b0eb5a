/*
 * Forwards a string-list state, three nullable-string states and a Destination state to
 * altaNexAccountGoBack, behaving exactly like AltaNexAccountGoBack1 but as a separate instance
 * with its own captured holders.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack2(
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val destination: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * Nothing is read from the holders at construction; altaNexAccountGoBack reads them only at
     * call time, so it sees whatever values they hold when the callback fires.
     */
    override fun invoke() = altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
