/*
 * Lays out a form's detail section as a lazy list item: a title, a 5–8 line text field whose value
 * and edits belong to the caller, and a length counter.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.DimWhite

private class DetailFieldItem(
    private val detailTitle: String,
    private val detail: String,
    private val onDetailChanged: (String) -> Unit,
    private val detailPlaceholder: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        FormSectionTitle(detailTitle)
        SupportTextField(
            value = detail,
            onValueChange = onDetailChanged,
            placeholder = detailPlaceholder,
            minLines = 5,
            maxLines = 8
        )
        // The counter is computed from detail as passed in; for example, 123 characters display as
        // 123/500.
        Text("${detail.length}/500", color = DimWhite, style = MaterialTheme.typography.labelSmall)
    }
}
