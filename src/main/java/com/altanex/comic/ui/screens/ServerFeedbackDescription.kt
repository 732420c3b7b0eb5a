/*
 * Feeds the description editor and its image picker from caller-owned state, and disables both
 * while busy is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ServerFeedbackDescription(
    body: MutableState<String>,
    busy: MutableState<Boolean>,
    attachments: MutableState<List<String>>,
) {
    LanhuFeedbackDescription(
        detail = body.value,
        onChange = { value -> body.value = value.take(500) },
        enabled = !busy.value,
        attachments = {
            EvidencePicker(
                values = attachments.value,
                onChange = { value -> attachments.value = value },
                max = 5,
                enabled = !busy.value,
                mimeTypes = arrayOf("image/jpeg", "image/png"),
            )
        },
    )
}
