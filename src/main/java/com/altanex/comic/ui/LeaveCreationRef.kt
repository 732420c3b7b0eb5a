/*
 * Packages leaveCreation as a no-argument callback that carries the creation origin, the current
 * tab and the five navigation states it is given.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.MainTab

private class LeaveCreationRef(
    private val creationOrigin: MutableState<String>, 
    private val currentTab: MutableState<MainTab>, 
    private val destination: MutableState<Destination>, 
    private val serverWorkId: MutableState<String>, 
    private val serverCreatorId: MutableState<String>, 
    private val communityWorkEntry: MutableState<String>, 
    private val backStack: MutableState<List<String>>
) : () -> Unit {
    /**
     * Forwards the captured states in constructor order, matching leaveCreation's parameter list.
     */
    override fun invoke() = leaveCreation(
        creationOrigin, 
        currentTab, 
        destination, 
        serverWorkId, 
        serverCreatorId, 
        communityWorkEntry, 
        backStack
    )
}
