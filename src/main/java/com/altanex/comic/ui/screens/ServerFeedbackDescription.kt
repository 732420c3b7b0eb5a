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
        body = body.value,
        onBodyChange = { value -> body.value = value.take(500) },
        enabled = !busy.value,
        images = {
            EvidencePicker(
                uris = attachments.value,
                onUrisChange = { value -> attachments.value = value },
                limit = 5,
                enabled = !busy.value,
                mimeTypes = arrayOf("image/jpeg", "image/png"),
            )
        },
    )
}
