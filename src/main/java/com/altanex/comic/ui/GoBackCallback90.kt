/*
 * Wraps goBack in a parameterless lambda that holds the five state references, so callers can
 * trigger backward navigation without passing them.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState

private fun goBackCallback90(backStack: MutableState<List<String>>, serverWorkId: MutableState<String>, communityWorkEntry: MutableState<String>, serverCreatorId: MutableState<String>, destination: MutableState<Destination>): () -> Unit = {
    goBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
