/*
 * Binds the back stack, destination and server and community id states to goBack, giving a
 * no-argument function object that can be passed as a plain callback.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState

private class GoBackRef35(
    private val backStack: MutableState<List<String>>, 
    private val serverWorkId: MutableState<String>, 
    private val communityWorkEntry: MutableState<String>, 
    private val serverCreatorId: MutableState<String>, 
    private val destination: MutableState<Destination>
) : () -> Unit {
    override fun invoke() = goBack(
        backStack, 
        serverWorkId, 
        communityWorkEntry, 
        serverCreatorId, 
        destination
    )
}
