/*
 * Supplies the row content for a lazy list of JSON items: the Int argument indexes items, and that
 * entry is drawn as a user row with the shared session and creator callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

class ServerCommunityItemContent(
    private val items: List<JSONObject>,
    private val server: ServerSession,
    private val onCreator: (String) -> Unit,
    private val feedPager: ServerPagedRows,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        page: Int,
        composer: Composer,
        `$changed`: Int,
    ) {
        // The pager gets a new ServerFeedPagerAction wrapper on every invoke, and the index must
        // lie within items or the lookup throws.
        ServerSearchUserRow(server, items[page], onCreator, ServerFeedPagerAction(feedPager), composer, 0)
    }
}
