/*
 * Stores each emitted page index in the read cache under a key built from the currently selected
 * value, so each selection keeps its own last page.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ServerCommunityPageCollector(
    private val viewCache: ServerReadCache,
    private val selected: MutableState<String>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewCache.put("community:page:${selected.value}", value.toString())
    }
}
