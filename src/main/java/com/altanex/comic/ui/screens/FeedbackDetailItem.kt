/*
 * Shows the feedback description field and its evidence picker as one lazy item, and both write
 * back into caller-owned MutableState holders.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class FeedbackDetailItem(
    val detail: MutableState<String>,
    val attachments: MutableState<List<String>>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        val detailText = detail.value
        LanhuFeedbackDescription(
            detail = detailText,
            onChange = {
                detail.value = it.take(500)
            },
            attachments = {
                val selectedAttachments = attachments.value
                EvidencePicker(
                    values = selectedAttachments,
                    onChange = { newValues: List<String> ->
                        attachments.value = newValues
                    },
                    max = 3
                )
            }
        )
    }
}
