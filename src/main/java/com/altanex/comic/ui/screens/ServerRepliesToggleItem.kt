/*
 * Draws the label under a comment that opens or closes its replies. Expansion is kept as a list of
 * comment ids in a shared MutableState, which this item both reads for its label and alignment and
 * rewrites on click.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite
import org.json.JSONObject

/**
 * expanded holds the ids of comments whose replies are open. An id appears at most once, because a
 * click adds it only when it is absent and removes it otherwise.
 */
internal class ServerRepliesToggleItem(
    private val id: String,
    private val replies: List<JSONObject>,
    private val expanded: MutableState<List<String>>,
) {

    // Toggle that expands or collapses the replies of one comment
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 31.dp, end = 12.dp, bottom = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The collapsed label counts replies.size - 1, leaving one entry out. With 4 entries,
            // for example, it reads 3 replies. The label aligns to the end when expanded and to
            // the start when collapsed.
            Text(
                if (expanded.value.contains(id)) "收起⌃"
                else "— ${replies.size - 1}条回复 展开⌄",
                color = mutedWhite,
                fontSize = 11.sp,
                lineHeight = 16.5.sp,
                modifier = Modifier
                    .align(if (expanded.value.contains(id)) Alignment.CenterEnd else Alignment.CenterStart)
                    .testTag("comment-replies-$id")
                    .clickable {
                        // A new ArrayList is assigned instead of mutating the current list, so the
                        // state write is seen and readers recompose. For example, [a] toggled on b
                        // becomes [a, b], and toggled on b again returns to [a].
                        expanded.value = ArrayList(
                            if (expanded.value.contains(id)) expanded.value - id else expanded.value + id
                        )
                    }
                    .padding(vertical = 8.dp),
            )
        }
    }
}
