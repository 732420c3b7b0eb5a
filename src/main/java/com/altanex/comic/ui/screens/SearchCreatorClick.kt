/*
 * Returns a click handler that calls rememberQuery with the session, history and query before
 * passing author to onOpenCreator.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.model.VirtualSession

internal fun openCreatorClick(
    onOpenCreator: (String) -> Unit,
    author: String,
    session: VirtualSession,
    searchHistory: List<String>,
    query: MutableState<String>,
): () -> Unit = {
    rememberQuery(session, searchHistory, query)
    onOpenCreator(author)
}
