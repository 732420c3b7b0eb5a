/*
 * Binds the shared category state to the type selector, which is disabled while busy is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ServerFeedbackCategory(category: MutableState<String>, busy: MutableState<Boolean>) {
    LanhuFeedbackTypes(category.value, { value -> category.value = value }, !busy.value)
}
