/*
 * Shows the caller's message state as Cyan text, recomposing whenever that state's value changes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.ui.theme.Cyan

@Composable
internal fun ServerFeedbackMessage(message: MutableState<String>) {
    Text(text = message.value, color = Cyan)
}
