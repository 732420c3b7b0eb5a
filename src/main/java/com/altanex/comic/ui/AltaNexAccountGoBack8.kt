/*
 * Captures five Compose state holders once and calls altaNexAccountGoBack with all of them on
 * every invocation, without taking arguments of its own.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack8(
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val destination: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * The constructor fixes which holders are used, so changing which state this callback affects
     * means building a new instance rather than changing this one.
     */
    override fun invoke() = altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
