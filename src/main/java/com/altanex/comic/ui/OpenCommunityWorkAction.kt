/*
 * Turns opening a community work into a three-string callback of work id, creator id and entry. It
 * binds the page state holder and the navigation states once, then forwards each call to
 * `altaNexAccountAppOpenCommunityWork`, which updates them.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

/**
 * The `SaveableStateHolder` is passed along so the opening function can reach the saved page
 * state.
 */
private class OpenCommunityWorkAction(
    private val pageStateHolder: SaveableStateHolder,
    private val destination: MutableState<Destination>,
    private val backStack: MutableState<List<String>>,
    private val serverWorkId: MutableState<String>,
    private val serverCreatorId: MutableState<String>,
    private val communityWorkEntry: MutableState<String>
) : (String, String, String) -> Unit {
    /**
     * The arguments map in order to work id, creator id and entry, so callers must keep that
     * order.
     */
    override fun invoke(workId: String, creatorId: String, entry: String) {
        altaNexAccountAppOpenCommunityWork(
            pageStateHolder = pageStateHolder,
            destination = destination,
            backStack = backStack,
            serverWorkId = serverWorkId,
            serverCreatorId = serverCreatorId,
            communityWorkEntry = communityWorkEntry,
            workId = workId,
            creatorId = creatorId,
            entry = entry,
        )
    }
}
