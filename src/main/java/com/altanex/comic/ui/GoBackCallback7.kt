/*
 * Builds a no-argument callback that captures the five navigation state holders and calls goBack
 * with them only when invoked.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState

private fun goBackCallback7(backStack: MutableState<List<String>>, serverWorkId: MutableState<String>, communityWorkEntry: MutableState<String>, serverCreatorId: MutableState<String>, destination: MutableState<Destination>): () -> Unit = {
    goBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
