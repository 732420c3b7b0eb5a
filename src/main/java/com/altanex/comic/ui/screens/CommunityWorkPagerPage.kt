/*
 * Renders one page of a pager of community works as a full ServerWorkScreen. The class is itself
 * the composable page lambda passed to a pager, and the pager calls invoke with each page index it
 * lays out. Only the page equal to the pager's settled page is active: it gets a test tag with its
 * work id, while neighbouring pages stay passive and fade with their scroll distance.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import org.json.JSONObject
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * rootTop.value is read during composition, so changing that state recomposes the visible pages
 * with the new top value.
 */
internal class CommunityWorkPagerPage(
    private val pages: List<CommunityWorkPage>,
    private val pager: PagerState,
    private val statusBleed: Dp,
    private val selected: String,
    private val onBack: () -> Unit,
    private val onLogin: () -> Unit,
    private val onCreator: (String) -> Unit,
    private val onRemix: (JSONObject) -> Unit,
    private val showTabs: Boolean,
    private val homeWorkDetail: Boolean,
    private val rootTop: MutableState<Dp>,
) {
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // The pager's page count must match pages.size, or this index throws.
        val item = pages[page]
        // settledPage changes only once scrolling stops, so during a swipe the old page stays
        // active until the new one settles.
        val active = page == pager.settledPage
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = statusBleed)
                .then(if (active) Modifier.testTag("server-community-active-work-${item.id}") else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // Home mode and community swipe mode are always on here, preview is always off, and
            // neighbour prefetching is enabled only while the selected value equals "关注".
            ServerWorkScreen(
                workId = item.id,
                onBack = onBack,
                onOpenLogin = onLogin,
                onOpenAuthor = onCreator,
                onOpenGallery = onRemix,
                isPreview = false,
                active = active,
                inHomeMode = true,
                reportedWork = item.post,
                showTabs = showTabs,
                homeWorkDetail = homeWorkDetail,
                communitySwipeMode = true,
                rootTop = rootTop.value,
                prefetchNeighbors = selected == "关注",
                // Fades the page out as it scrolls away from the settled position.
                modifier = Modifier.graphicsLayer {
                    // The offset is a signed distance in pages from the snapped position: -0.3
                    // gives alpha 0.7, and any offset of one page or more clamps to alpha 0.
                    alpha = 1f - abs(pager.getOffsetDistanceInPages(page)).coerceIn(0f, 1f)
                },
            )
        }
    }
}
