/*
 * Shows a centered footer line at the end of the comment list, drawn in dimWhite with 24 dp
 * padding.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.LocalComment
import com.altanex.comic.ui.theme.dimWhite

internal class EmptyCommentsText(private val roots: List<LocalComment>) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = if (roots.isEmpty()) "暂无评论" else "没有更多评论",
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            color = dimWhite,
            textAlign = TextAlign.Center,
        )
    }
}
