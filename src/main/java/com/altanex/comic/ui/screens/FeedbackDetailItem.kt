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
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(`$this$item`: LazyItemScope) {
        val detailText = detail.value
        LanhuFeedbackDescription(
            text = detailText,
            onTextChange = {
                detail.value = it.take(500)
            },
            content = {
                val selectedAttachments = attachments.value
                EvidencePicker(
                    values = selectedAttachments,
                    onValuesChange = { newValues: List<String> ->
                        attachments.value = newValues
                    },
                    maxCount = 3
                )
            }
        )
    }
}
