/*
 * Produces a lambda that calls goBack with the five captured holders; since holders are captured,
 * each invocation sees their current values.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState

private fun goBackCallback98(backStack: MutableState<List<String>>, serverWorkId: MutableState<String>, communityWorkEntry: MutableState<String>, serverCreatorId: MutableState<String>, destination: MutableState<Destination>): () -> Unit = {
    goBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
