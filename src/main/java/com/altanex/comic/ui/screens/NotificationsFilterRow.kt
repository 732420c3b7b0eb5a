/*
 * Shows a horizontally scrolling row of filter pills bound to a shared string state. A pill is
 * selected when the state equals its label exactly, and tapping it stores that label, so this row
 * only ever writes one of these four values.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.InkPill

internal class NotificationsFilterRow(
    private val filter: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The scroll position is remembered across recompositions.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf("全部", "创作", "互动", "系统").forEach { label ->
                InkPill(label = label, selected = filter.value == label, onClick = { filter.value = label })
            }
        }
    }
}
