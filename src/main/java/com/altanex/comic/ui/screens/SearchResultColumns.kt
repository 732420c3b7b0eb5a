/*
 * Renders the search screen as one LazyColumn whose content depends on the trimmed query. When the
 * query is blank, it shows hot-search chips that read and write `session.selectedTag`, followed by
 * up to six artworks resolved from the in-memory search history. Otherwise it filters the
 * session's visible artworks by substring, sorts them by `matchScore`, and lays them out in two
 * columns. Both tile lists call `rememberQuery` before `onOpenWork`, so the current query is
 * recorded before navigation leaves the screen.
 */
package com.altanex.comic.ui.screens

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.LanhuArtworkTile
import kotlinx.coroutines.delay

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun SearchScreen(
    viewModel: LibraryViewModel,
    session: VirtualSession,
    controller: AppLocaleController,
    topPadding: Dp,
    onSearchFieldGlobalChanged: (Rect?) -> Unit,
    onOpenWork: (Int) -> Unit,
    onSearchKeyboardVisibleChanged: (Boolean) -> Unit,
) {
    // The query uses `rememberSaveable` and survives recreation, while the history uses plain
    // `remember` and starts empty again after it.
    val query = rememberSaveable { mutableStateOf("") }
    val searchHistory = remember { mutableStateListOf<String>() }
    val focusRequester = remember { FocusRequester() }
    // Keyed on `Unit`, so this runs once when the screen enters composition. The requester is
    // attached only when the field's lazy item is composed, and requesting focus on an unattached
    // `FocusRequester` throws, so the request waits 120 ms first.
    LaunchedEffect(Unit) {
        delay(120)
        focusRequester.requestFocus()
    }
    // Trimming means a query of only spaces counts as blank and shows the hot-search branch, not
    // an empty result list.
    val normalized = query.value.trim()
    val hotSearches = if (controller === Localizations.zh) listOf("遮天", "剑来", "斗破", "凡人", "木叶", "星球") else listOf("Dragon Ball", "OP", "TORI", "星球", "Surf", "神乐")
    // History entries that `viewModel.artwork` cannot resolve are dropped, and `distinctBy` keeps
    // only the first entry for each id.
    val recentResults = searchHistory.mapNotNull { viewModel.artwork(controller, it) }.distinctBy { it.id }
    // The match is a case-sensitive substring test on four fields, and `distinctBy` on title keeps
    // the first artwork for each title. The comparator sorts by ascending score: if `lhs` scores 3
    // and `rhs` scores 1, it returns 2, so `lhs` comes after `rhs`.
    val filtered = if (normalized.isBlank()) emptyList() else session.visibleArtworks(controller, searchPreferred = true).filter {
        normalized in it.title || normalized in it.author || normalized in it.theme || normalized in it.description
    }.distinctBy { it.title }.sortedWith { lhs, rhs ->
        matchScore(normalized, lhs) - matchScore(normalized, rhs)
    }
    // The top padding adds 64 dp to the caller's `topPadding`, giving the search field room below
    // the status bar.
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(top = topPadding + 64.dp, bottom = 132.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item {
            SearchField(
                query = query.value,
                onQueryChange = { query.value = it },
                focusRequester = focusRequester,
                onGloballyPositioned = onSearchFieldGlobalChanged,
                onForwardingKeyEvent = { true },
            )
        }
        if (normalized.isBlank()) {
            item {
                Column {
                    // If `selectedTag` equals `TemporaryWork.ALL`, `selected` is null and no chip
                    // is highlighted. Choosing a chip changes only `session.selectedTag`, not the
                    // query text.
                    HotSearchChips(
                        items = hotSearches,
                        selected = session.selectedTag.takeIf { it != TemporaryWork.ALL },
                        onSelected = {
                            session.selectedTag = it
                        },
                    )
                    // The header and row appear only when at least one history entry resolves to
                    // an artwork.
                    if (recentResults.isNotEmpty()) {
                        Spacer(Modifier.height(24.dp))
                        SectionHeader(title = "您可能喜欢")
                        Spacer(Modifier.height(14.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // At most six tiles are shown, in history order, each 92 dp wide
                            // inside a horizontally scrolling row.
                            recentResults.take(6).forEach { artwork ->
                                LanhuArtworkTile(
                                    artwork = artwork,
                                    onClick = {
                                        rememberQuery(session, searchHistory, query)
                                        onOpenWork(artwork.id)
                                    },
                                    modifier = Modifier.width(92.dp),
                                    allowSharedElement = true,
                                )
                            }
                        }
                    }
                }
            }
        } else {
            item {
                Column {
                    SectionHeader(title = "搜索结果")
                    Spacer(Modifier.height(4.dp))
                    // Only the count line is localized through the identity check on `controller`.
                    // One line with an ellipsis keeps a long query from wrapping.
                    Text(if (controller === Localizations.zh) "\"$normalized\" 找到 ${filtered.size} 部作品" else "${filtered.size} works found for \"$normalized\"", color = Ink60, style = InterFontStyles.style(12.sp, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            item {
                // Two staggered columns: even-indexed results on the left, odd-indexed on the right.
                Row(horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
                    repeat(2) { column ->
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(11.dp)) {
                            // With five results, the left column gets indices 0, 2 and 4, and the
                            // right gets 1 and 3. Each column stacks on its own, so tiles are not
                            // aligned across columns. The whole grid is a single lazy item, so
                            // every matching tile is composed together.
                            filtered.filterIndexed { index, _ -> index % 2 == column }.forEach { artwork ->
                                LanhuArtworkTile(
                                    artwork = artwork,
                                    onClick = {
                                        rememberQuery(session, searchHistory, query)
                                        onOpenWork(artwork.id)
                                    },
                                    allowSharedElement = true,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
