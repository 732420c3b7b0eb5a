/*
 * When disposed, stores the list's first visible item index and its pixel offset under the
 * "profile-scroll" key, so the position outlives the composition.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

import org.json.JSONObject

private class ProfileScrollSaver(
    private val cache: ServerReadCache,
    private val listState: LazyListState,
) : DisposableEffectResult {
    override fun dispose() {
        cache.saveObject(
            "profile-scroll",
            JSONObject()
                .put("index", listState.firstVisibleItemIndex)
                .put("offset", listState.firstVisibleItemScrollOffset),
        )
    }
}
