/*
 * A no-argument callback that passes its five captured holders (a string list, three nullable
 * strings and a Destination) to altaNexAccountGoBack in constructor order on every call.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack9(
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val destination: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * Each invocation repeats the same call, so invoking it more than once makes
     * altaNexAccountGoBack run again on whatever state the holders have by then.
     */
    override fun invoke() = altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
