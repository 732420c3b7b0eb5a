/*
 * Draws a row of three pills, one for each filter label, from the shared filter state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.InkPill

internal class VirtualCreditFilterRowItem(
    private val filter: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A pill is selected when the state equals its label exactly, and clicking it writes
            // that label back. So at most one pill is selected, and any other stored string
            // selects none.
            listOf("全部", "收入", "支出").forEach { label ->
                InkPill(label, filter.value == label, { filter.value = label })
            }
        }
    }
}
