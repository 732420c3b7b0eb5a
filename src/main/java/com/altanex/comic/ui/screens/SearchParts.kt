/*
 * The parts the search screens share: the search field, the hot-search chips, the section header,
 * recording a query in the in-memory history, and the two click actions of a creator result row
 * (open the creator, follow the author in the local workspace).
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.InkPill
import com.altanex.comic.ui.components.SectionHeading
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

/** Longest query kept, and how many recent queries the in-memory history holds. */
internal const val SEARCH_QUERY_LIMIT = 100
internal const val SEARCH_HISTORY_LIMIT = 10

/**
 * The rounded search field. It reports its window bounds through onGloballyPositioned, hands key
 * events the field did not use to onForwardingKeyEvent, and runs onSearch on the keyboard's
 * search action.
 */
@Composable
internal fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    onGloballyPositioned: (Rect?) -> Unit,
    onForwardingKeyEvent: (KeyEvent) -> Boolean,
    modifier: Modifier = Modifier,
    onSearch: () -> Unit = {},
) {
    BasicTextField(
        value = query,
        onValueChange = { onQueryChange(it.take(SEARCH_QUERY_LIMIT)) },
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .focusRequester(focusRequester)
            .onGloballyPositioned { onGloballyPositioned(it.boundsInWindow()) }
            .onKeyEvent(onForwardingKeyEvent)
            .testTag("search-field"),
        singleLine = true,
        textStyle = TextStyle(PaperWhite, 14.sp),
        cursorBrush = SolidColor(Cyan),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        decorationBox = { inner ->
            Box(
                Modifier.fillMaxWidth().height(40.dp).background(InkSurface, RoundedCornerShape(20.dp)).padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (query.isEmpty()) Text("搜索作品、创作者", color = MutedWhite, fontSize = 14.sp)
                inner()
            }
        },
    )
}

/** The hot-search chips; selected (or none when null) is highlighted and a tap passes its text. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HotSearchChips(
    items: List<String>,
    selected: String?,
    onSelected: (String) -> Unit,
) {
    Column {
        SectionHeader(title = "热门搜索")
        FlowRow(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items.forEach { item -> InkPill(item, item == selected) { onSelected(item) } }
        }
    }
}

/** A section title on the search screens. */
@Composable
internal fun SectionHeader(title: String) = SectionHeading(title)

/**
 * Records the trimmed query at the front of the in-memory history, without repeats and at most
 * SEARCH_HISTORY_LIMIT entries. A blank query, or a history that is not mutable, is left alone.
 */
@Suppress("UNUSED_PARAMETER")
internal fun rememberQuery(session: VirtualSession, history: List<String>, query: MutableState<String>) {
    val text = query.value.trim().take(SEARCH_QUERY_LIMIT)
    if (text.isEmpty() || history !is MutableList<String>) return
    history.remove(text)
    history.add(0, text)
    while (history.size > SEARCH_HISTORY_LIMIT) history.removeAt(history.lastIndex)
}

/** The click of a creator result row: records the query, then opens the creator. */
internal fun SearchCreatorAction(
    onOpenCreator: (String) -> Unit,
    author: String,
    session: VirtualSession,
    searchHistory: List<String>,
    query: MutableState<String>,
): () -> Unit = openCreatorClick(onOpenCreator, author, session, searchHistory, query)

/** The follow button of a creator result row in the local workspace. */
internal fun SearchAuthorAction(workspace: LocalWorkspace, author: String): () -> Unit = followCreatorClick(workspace, author)
