/*
 * Draws the indented button that opens or closes a parent's reply thread. Clicking toggles the
 * parent's id in the shared expanded list, and the label reads that same list, so it flips on the
 * next recomposition.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.LocalComment

internal class ExpandRepliesButton(
    private val parent: LocalComment,
    private val replies: List<LocalComment>,
    private val expanded: MutableState<List<Int>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val onToggle = remember(expanded, parent) { {
            // A fresh ArrayList is assigned so the state receives a new value, and an id is added
            // only when absent. For example, [3, 7] with parent 7 becomes [3], and with parent 5
            // becomes [3, 7, 5].
            expanded.value = ArrayList(if (parent.id in expanded.value) expanded.value - parent.id else expanded.value + parent.id)
        } }
        val label = ExpandRepliesLabel(parent, replies, expanded)

        TextButton(
            onClick = onToggle,
            modifier = Modifier.padding(start = 36.dp),
        ) {
            with(label) { Label() }
        }
    }
}
