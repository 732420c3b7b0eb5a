/*
 * Draws the post card for a grid index, with an open action that also records the list path.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.json.JSONObject

class ServerPostsItemContent(
    private val items: List<Any?>,
    private val onOpenFilteredWork: (Any?, String) -> Unit,
    private val listPath: String,
    private val onOpenWork: (Any?) -> Unit,
    private val publicList: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        // Keyed on the three callbacks, so a new action is built only when one of them changes.
        val cardAction = remember(onOpenFilteredWork, listPath, onOpenWork) {
            ServerPostsCardAction(onOpenFilteredWork, listPath, onOpenWork)
        }
        // Items must be JSONObject, or the cast throws.
        ServerPostCard(
            item = items[index] as JSONObject,
            onOpenWork = cardAction::invoke,
            publicList = publicList,
        )
    }
}
