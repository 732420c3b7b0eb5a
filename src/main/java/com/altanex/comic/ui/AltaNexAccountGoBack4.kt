/*
 * Holds five state references and, each time it is invoked without arguments, passes them
 * unchanged and in declaration order to altaNexAccountGoBack.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack4(
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val destination: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * Args 2–4 all have the type MutableState<String?>, so keeping this argument order aligned
     * with altaNexAccountGoBack's parameter list is what keeps each string state in its intended
     * slot.
     */
    override fun invoke() = altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
