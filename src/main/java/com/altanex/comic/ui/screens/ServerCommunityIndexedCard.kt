/*
 * Draws one post card per staggered-grid cell. invoke looks up the JSON item at the index and
 * picks an optional preview ratio. It then passes the item to ServerPostCard along with a
 * ServerPostCardAction that bundles the open callbacks, category and path. The tab is read from
 * the shared selected state on every invoke, so after a tab change the cards drawn next use the
 * new rule.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ServerCommunityIndexedCard(
    private val items: List<JSONObject>,
    private val search: Boolean,
    private val onOpenCommunityWork: Function3<String, Int, String, Unit>,
    private val category: String,
    private val path: String,
    private val onOpenWork: (String) -> Unit,
    private val showPopularBadges: Boolean,
    private val popularBadgeVisible: Boolean,
    private val selected: MutableState<String>,
) : Function4<LazyStaggeredGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyStaggeredGridItemScope,
        page: Int,
        composer: Composer,
        `$changed`: Int,
    ) {
        val item = items[page]
        // Outside search, the illustration tab cycles through preset preview ratios.
        val illustrationRatio = if (!search && selected.value == "插画") {
            // The index wraps around the ratio list, so with three ratios, rows 0, 3 and 6 all use
            // the first one.
            illustrationPreviewRatios[page % illustrationPreviewRatios.size]
        } else {
            null
        }
        // The popular badge shows only when showPopularBadges and popularBadgeVisible are both
        // true; search results and every other tab pass a null ratio.
        ServerPostCard(
            item = item,
            action = ServerPostCardAction(
                onOpenCommunityWork = onOpenCommunityWork,
                category = category,
                path = path,
                onOpenWork = onOpenWork,
            ),
            showFollow = false,
            emphasizeWork = false,
            showPopularBadge = showPopularBadges && popularBadgeVisible,
            illustrationRatio = illustrationRatio,
            `$composer` = composer,
            `$changed` = 0,
            // showFollow and emphasizeWork fall back to their defaults.
            `$default` = 12,
        )
    }
}
