/*
 * Grid item content that shows the server home rows as one horizontally scrolling strip inside a
 * staggered grid, with page padding and 10 dp between entries.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.pageHorizontalPadding
import org.json.JSONObject

private class ServerHomeRowsItem(
    private val fullWidth: Modifier,
    private val rows: List<JSONObject>,
    private val onWork: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope) {
        androidx.compose.foundation.lazy.LazyRow(
            modifier = fullWidth,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = pageHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Horizontal strip with at most eight rows, sorted in descending order.
            val homeRowList = rows.sortedWith(ServerHomeRowsSortComparator()).take(8)
            items(
                count = homeRowList.size,
                key = { index -> homeRowList[index].getString("id") },
                contentType = { null },
                itemContent = ServerHomeRowItemContent(homeRowList, onWork),
            )
        }
    }
}
