/*
 * Binds the saveable page state holder and five navigation states to openHomeWork, giving a
 * callback that needs only a work id and a creator id.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

private class OpenHomeWorkRef32(
    private val pageStateHolder: SaveableStateHolder, 
    private val destination: MutableState<Destination>, 
    private val backStack: MutableState<List<String>>, 
    private val serverWorkId: MutableState<String>, 
    private val serverCreatorId: MutableState<String>, 
    private val communityWorkEntry: MutableState<String>
) : (String, String) -> Unit {
    /**
     * The call-time ids follow the captured states, in openHomeWork's parameter order.
     */
    override fun invoke(
        workId: String, 
        creatorId: String
    ) = openHomeWork(
        pageStateHolder, 
        destination, 
        backStack, 
        serverWorkId, 
        serverCreatorId, 
        communityWorkEntry, 
        workId, 
        creatorId
    )
}
