/*
 * Renders the help-center search field bound to query, styled with the shared account field
 * colors.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search

internal class HelpCenterSearchItem(
    private val query: MutableState<String>,
    private val category: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            query.value,
            { query.value = it.take(30)
            // Each edit clears the selected category, and the category row clears query in turn,
            // so a search and a category pick replace each other.
            category.value = ""
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索问题、反馈建议", color = Color.White.copy(0.4f)) },
            leadingIcon = { Icon(Lucide.Search, null, tint = Color.White.copy(0.62f)) },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = accountFieldColors()
        )
    }
}
