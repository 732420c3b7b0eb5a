/*
 * Puts the attachment card in a lazy list item, passing its title, hint and add callback to
 * AttachmentCard unchanged.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AttachmentItem(
    private val attachmentTitle: String,
    private val attachmentHint: String,
    private val onAddAttachment: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AttachmentCard(attachmentTitle, attachmentHint, onAddAttachment)
    }
}
