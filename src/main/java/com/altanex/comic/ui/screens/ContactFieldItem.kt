/*
 * Shows the optional contact section as a lazy list item: a fixed title above a single-line text
 * field whose value and edits belong to the caller.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ContactFieldItem(
    private val contact: String,
    private val onContactChanged: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        FormSectionTitle("联系方式（选填）")
        SupportTextField(
            value = contact,
            onValueChange = onContactChanged,
            placeholder = "手机号、邮箱或微信号",
            minLines = 1,
            maxLines = 1
        )
    }
}
