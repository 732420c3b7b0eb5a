/*
 * Returns a deferred back-navigation action: nothing changes until the lambda runs, and then
 * goBack receives these five captured state holders.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState

private fun goBackCallback86(backStack: MutableState<List<String>>, serverWorkId: MutableState<String>, communityWorkEntry: MutableState<String>, serverCreatorId: MutableState<String>, destination: MutableState<Destination>): () -> Unit = {
    goBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
