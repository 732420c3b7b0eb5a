/*
 * Binds the contact field to shared state, truncating every edit to 120 characters and locking the
 * field while busy is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ServerFeedbackContact(contact: MutableState<String>, busy: MutableState<Boolean>) {
    LanhuFeedbackContact(
        contact = contact.value,
        onChange = { value -> contact.value = value.take(120) },
        enabled = !busy.value,
    )
}
