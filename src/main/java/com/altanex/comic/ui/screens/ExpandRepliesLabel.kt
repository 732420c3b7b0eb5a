/*
 * Chooses the toggle text for a reply thread: a collapse label when the parent's id is in the
 * expanded list, otherwise a reply count with an expand label.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.model.LocalComment
import com.altanex.comic.ui.theme.mutedWhite

internal class ExpandRepliesLabel(
    private val parent: LocalComment,
    private val replies: List<LocalComment>,
    private val expanded: MutableState<List<Int>>,
) {
    @Composable
    fun RowScope.Label() {
        Text(
            text = if (parent.id in expanded.value) "收起⌃" else "— " + "${replies.size - 1}条回复 展开⌄",
            color = mutedWhite,
        )
    }
}
