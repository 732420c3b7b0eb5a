/*
 * Provides a text button whose only effect is setting the shared deleted template title to null.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CloudProgressResetButton(
    private val deletedTemplateTitle: MutableState<String?>,
) {
    val content: @Composable () -> Unit = {
        TextButton({ deletedTemplateTitle.value = null }) { Text("重置提示") }
    }
}
