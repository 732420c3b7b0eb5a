/*
 * Filters the workspace's assets for the current tab and shows them as a full-screen vertical
 * pager or a staggered grid. The selected tab lives in saved state inside CommunityScreen, and
 * three places change it: the tab strip, the pager header and the back handler. The second and
 * fourth tab labels switch to pager mode. The first and third labels use the grid.
 * CommunityVideoFeedEffects reports visibility and takes over system back only while the
 * second-tab pager is shown.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.underlineTabSelection
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

@Composable
fun CommunityTabs(
    selected: String,
    onSelect: (String) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Extra width given to the selected tab
        val extraWidth = with(LocalDensity.current) { 10.sp.toDp() }
        // The minimum tab width is the larger of 40dp and twice the selected font size plus 4dp,
        // so a bold selected label still fits at large font scales; for example, if 18sp is 27dp,
        // the minimum is 58dp.
        val minTab = maxOf(40.dp, with(LocalDensity.current) { 18.sp.toDp() } * 2 + 4.dp)
        // The four tabs plus the extra width share about 71.5% of the width; for example, with
        // maxWidth 400dp and an extra width of 10dp, (286 - 10) / 4 gives 69dp per tab.
        val tabWidth = maxOf(minTab, (maxWidth * 0.715f - extraWidth) / 4)
        // This padding centres the tabs; with the numbers above, (400 - 276 - 10) / 2 is 57dp.
        // When tabs at their minimum width overflow, the padding clamps to zero and the horizontal
        // scroll lets the row move instead.
        val padding = ((maxWidth - tabWidth * 4 - extraWidth) / 2).coerceAtLeast(0.dp)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = padding)
                .heightIn(min = 58.dp)
                .horizontalScroll(rememberScrollState())
                .testTag("community-tabs"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // CommunityScreen compares the selection against these same escaped literals, so any
            // change here must be matched there.
            val tabs = listOf(
                "\u70ed\u95e8",
                "\u89c6\u9891",
                "\u63d2\u753b",
                "\u5173\u6ce8",
            )
            tabs.forEach { tab ->
                val isSelected = tab == selected
                // Only the selected column takes the extra width, so the row's total is always
                // four tab widths plus one extra width, which is what the padding above assumes.
                Column(
                    modifier = Modifier
                        .width(if (isSelected) tabWidth + extraWidth else tabWidth)
                        .testTag("community-tab-$tab")
                        .underlineTabSelection(isSelected) { onSelect(tab) }
                        .padding(top = 8.dp, bottom = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = tab,
                        color = if (isSelected) paperWhite else mutedWhite,
                        fontSize = if (isSelected) 18.sp else 13.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        lineHeight = if (isSelected) 27.sp else 19.5.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The indicator keeps the same size on every tab and is drawn fully
                    // transparent when not selected, so the layout does not shift when the
                    // selection moves.
                    Box(
                        modifier = Modifier
                            .width(25.dp)
                            .height(3.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(
                                        Color.Transparent,
                                        if (isSelected) cyan else Color.Transparent,
                                    ),
                                ),
                                RoundedCornerShape(3.dp),
                            ),
                    )
                }
            }
        }
    }
}

@Composable
fun CommunityScreen(
    onOpenWork: (Int) -> Unit,
    onSearch: () -> Unit,
    onRecreate: (Int) -> Unit = { onOpenWork(it) },
    onComment: (Int) -> Unit = onOpenWork,
    onAuthor: (String) -> Unit = {},
    onShare: (Int) -> Unit = onOpenWork,
    onReport: (Int) -> Unit = onOpenWork,
    onVisibilityChanged: (Boolean) -> Unit = {},
    onToast: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val workspace = LocalWorkspace.get(context)
    val virtualSession = VirtualSession.get(context)
    // The tab is saved across configuration changes and process recreation, and it starts on the
    // first label.
    val tab = rememberSaveable { mutableStateOf("\u70ed\u95e8") }
    // Built-in samples (ids 1..4, not own) go last in id order; everything else newest first
    val visible = workspace.assets.filter {
        // Own assets are hidden only when the publicProfile setting is exactly "false", so a
        // missing setting keeps them. The fourth label keeps only followed authors, the second
        // only videos and the third only non-videos; the first label adds no tab filter. For
        // example, sample id 2 and ids 7 (createdAt 100) and 9 (createdAt 300) sort as 9, 7, 2.
        !it.deleted &&
            it.published &&
            it.author !in workspace.blockedAuthors &&
            (!it.mine || virtualSession.settings["publicProfile"] != "false") &&
            (tab.value != "\u5173\u6ce8" || it.author in workspace.followedAuthors) &&
            (tab.value != "\u89c6\u9891" || it.video) &&
            (tab.value != "\u63d2\u753b" || !it.video)
    }.sortedWith(compareBy<LocalAsset> { if (it.id in 1..4 && !it.mine) 1 else 0 }.thenBy { if (it.id in 1..4 && !it.mine) it.id.toLong() else -it.createdAt })
    // Pager mode needs a non-empty list, so an empty second or fourth tab still shows the normal
    // tab strip above the empty state.
    val showTabsInPlayer = visible.isNotEmpty() && (tab.value == "\u89c6\u9891" || tab.value == "\u5173\u6ce8")
    // The back-to-first-tab action exists only for the second label; the fourth label gets null,
    // so its header shows no back action and the effects stay inactive.
    val returnToHotFromVideo = if (showTabsInPlayer && tab.value == "\u89c6\u9891") {
        { tab.value = "\u70ed\u95e8" }
    } else {
        null
    }

    // The effects are active exactly when the return action is non-null, so visibility reports and
    // back handling follow the second-tab pager.
    CommunityVideoFeedEffects(
        active = returnToHotFromVideo != null,
        onVisibilityChanged = onVisibilityChanged,
        onBack = { tab.value = "\u70ed\u95e8" },
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("community-screen"),
    ) {
        if (!showTabsInPlayer) {
            CommunityTabs(tab.value) { tab.value = it }
        }

        // The empty state fills the remaining weight, and the early return skips both the pager
        // and the grid.
        if (visible.isEmpty()) {
            SocialEmptyState(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .offset(y = (-60).dp),
            )
            return@Column
        }

        if (tab.value == "\u89c6\u9891" || tab.value == "\u5173\u6ce8") {
            // The page count is read through a lambda, so it follows the filtered list when a tab
            // or filter change shrinks or grows it.
            val pager = rememberPagerState(pageCount = { visible.size })
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                VerticalPager(
                    state = pager,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("community-video-pager"),
                    key = { visible[it].id },
                ) { page ->
                    val asset = visible[page]
                    // Only the settled page is marked active, so a page swiped partly into view
                    // does not become active until the swipe comes to rest.
                    WorkDetailScreen(
                        assetId = asset.id,
                        onBack = {},
                        onRecreate = { onRecreate(asset.id) },
                        onComments = { onComment(asset.id) },
                        onAuthor = onAuthor,
                        onShare = { onShare(asset.id) },
                        onToast = onToast,
                        onClose = { onReport(asset.id) },
                        isCurrentPage = page == pager.settledPage,
                    )
                }
                // The header is declared after the pager in the same Box, so it is drawn on top of
                // the pages and replaces the hidden tab strip.
                CommunityWorkHeader(
                    selected = tab.value,
                    onSelect = { tab.value = it },
                    onBackToHot = returnToHotFromVideo,
                )
            }
        } else {
            LazyVerticalStaggeredGrid(
                columns = FeedGridColumns,
                modifier = Modifier.weight(1f).testTag("community-hot-grid"),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                verticalItemSpacing = 10.dp,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Even list positions round their start corners and odd positions round their end
                // corners; indexOf searches the list once for each item.
                items(items = visible, key = { it.id }) { asset ->
                    val start = visible.indexOf(asset) % 2 == 0
                    // The tile height comes from the id modulo 4; for example, id 6 gives 2 and so
                    // 226dp. A negative id gives a negative remainder and falls to 242dp.
                    val height = when (asset.id % 4) {
                        0 -> 176.dp
                        1 -> 214.dp
                        2 -> 226.dp
                        else -> 242.dp
                    }
                    ArtworkTile(
                        asset = asset,
                        shape = RoundedCornerShape(
                            topStart = if (start) 14.dp else 0.dp,
                            bottomStart = if (start) 14.dp else 0.dp,
                            topEnd = if (start) 0.dp else 14.dp,
                            bottomEnd = if (start) 0.dp else 14.dp,
                        ),
                        onClick = { onOpenWork(asset.id) },
                        height = height,
                    )
                }
            }
        }
    }
}

@Composable
fun CommunityVideoFeedEffects(
    active: Boolean,
    onVisibilityChanged: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // rememberUpdatedState lets the effect call the latest callback without restarting when only
    // the lambda changes; the effect restarts only when active changes.
    val currentOnVisibilityChanged by rememberUpdatedState(onVisibilityChanged)
    // Becoming active reports true. Leaving, or leaving the composition while active, reports
    // false. An inactive effect reports nothing.
    DisposableEffect(active) {
        if (active) currentOnVisibilityChanged(true)
        onDispose {
            if (active) currentOnVisibilityChanged(false)
        }
    }
    // System back is intercepted only while active, and it returns to the first tab instead of
    // leaving the screen.
    BackHandler(enabled = active, onBack = onBack)
}
