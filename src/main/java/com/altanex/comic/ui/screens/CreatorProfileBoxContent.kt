/*
 * Draws a creator profile screen: a scrolling list with a header, then either a grid of works or
 * an empty state, with an optional share sheet laid over it. All visibility flags are MutableState
 * holders passed in by the caller, so the header, list and sheet read and write the same values.
 * Setting shareSheet both blurs the list and shows the overlay. The sheet is a
 * BoxWithConstraintsScope extension so it can align itself within the same box.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

@Composable
internal fun CreatorProfileContent(
    onBack: () -> Unit,
    menu: MutableState<Boolean>,
    blocked: Boolean,
    showBlockConfirm: MutableState<Boolean>,
    shareNotice: MutableState<String>,
    shareSheet: MutableState<Boolean>,
    authorIndex: Int,
    author: String,
    followed: Boolean,
    workspace: LocalWorkspace,
    tab: MutableState<String>,
    works: List<LocalAsset>,
    onOpenWork: (Int) -> Unit,
    onShare: () -> Unit,
) {
    BoxWithConstraints {
        // Subtracts the 12dp start and 12dp end content padding so columns are sized to the usable
        // width, e.g. a 360dp box gives 336dp; chunked below needs the result to be at least one.
        val mediaColumns = mediaColumnCount(maxWidth - 24.dp, 3)
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .blur(if (showBlockConfirm.value || shareSheet.value) 6.dp else 0.dp)
                .testTag("creator-list"),
            contentPadding = PaddingValues(start = 12.dp, top = 3.dp, end = 12.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            item {
                CreatorProfileHeader(
                    onBack = onBack,
                    shareNotice = shareNotice,
                    shareSheet = shareSheet,
                    menu = menu,
                    blocked = blocked,
                    showBlockConfirm = showBlockConfirm,
                    authorIndex = authorIndex,
                    author = author,
                    followed = followed,
                    workspace = workspace,
                    tab = tab
                )
            }
            // Any other tab, or the "已发布" tab with no works, falls through to the empty state,
            // which also receives blocked.
            if (tab.value == "已发布" && works.isNotEmpty()) {
                // One grid row per chunk of works
                val chunks = works.chunked(mediaColumns)
                // Seven works in three columns give chunks of 3, 3 and 1, so three rows with a
                // partly filled last row.
                items(chunks.size) { index ->
                    CreatorProfileWorkRow(
                        items = chunks[index],
                        columns = mediaColumns,
                        onOpenWork = onOpenWork,
                        workspace = workspace,
                        author = author
                    )
                }
            } else {
                item { CreatorProfileEmptyState(blocked = blocked, tab = tab) }
            }
            // spacedBy adds 11dp before this zero-height item, so the last content row ends 11dp
            // plus the 30dp bottom padding above the list's end.
            item { Spacer(Modifier.height(0.dp)) }
        }
        // Drawn after the LazyColumn, so it stacks on top of the blurred list.
        if (shareSheet.value) {
            CreatorProfileShareSheet(
                shareNotice = shareNotice,
                shareSheet = shareSheet,
                onShare = onShare
            )
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.CreatorProfileShareSheet(
    shareNotice: MutableState<String>,
    shareSheet: MutableState<Boolean>,
    onShare: () -> Unit,
) {
    // A full-size 20% black scrim catches taps aimed at the list underneath and closes the sheet
    // instead.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)).clickable { shareSheet.value = false })
    // clip comes before background so the rounded top corners cut the sheet colour; padding placed
    // after verticalScroll puts the 45dp inside the scrolled content.
    Column(
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).background(socialSheetColor).verticalScroll(rememberScrollState()).padding(bottom = 45.dp)
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(62.dp), contentAlignment = Alignment.Center) {
            Text("分享", color = paperWhite, fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium)
            // clickable follows size, so only the 25dp icon responds to taps, not the 12dp padding
            // around it.
            Icon(Icons.Rounded.Close, "关闭分享", tint = mutedWhite, modifier = Modifier.align(Alignment.CenterEnd).padding(12.dp).size(25.dp).clickable { shareSheet.value = false })
        }
        ShareActionRow(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 29.dp, end = 4.dp, bottom = 18.dp)
        ) {
            CreatorProfileShareRowContent(shareNotice, onShare)
        }
        // A blank notice hides the text entirely rather than leaving an empty line.
        if (shareNotice.value.isNotBlank()) {
            Text(shareNotice.value, modifier = Modifier.padding(horizontal = 16.dp).testTag("creator-share-notice"), color = mutedWhite, fontSize = 12.sp)
        }
    }
}
