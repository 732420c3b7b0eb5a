/*
 * Another no-argument adapter that calls altaNexAccountGoBack with the same five kinds of state
 * holder: a string list, three nullable strings and a Destination.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack3(
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val destination: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * The result type is Unit through Function0<Unit>, so callers get no value back and can
     * observe effects only through the shared state holders.
     */
    override fun invoke() = altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
