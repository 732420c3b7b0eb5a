/*
 * Creating this callback has no effect; each invocation forwards the captured back stack,
 * identifiers and destination holders to goBack.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState

private fun goBackCallback96(backStack: MutableState<List<String>>, serverWorkId: MutableState<String>, communityWorkEntry: MutableState<String>, serverCreatorId: MutableState<String>, destination: MutableState<Destination>): () -> Unit = {
    goBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
