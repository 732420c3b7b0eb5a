/*
 * Wraps a status message in a lazy list item drawn as small muted text; the message is fixed per
 * instance and shown exactly as given.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.theme.MutedWhite

internal class ServerLookupMessageItem(private val message: String) {
    // Lazy list item showing the lookup status message.
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(message, color = MutedWhite, fontSize = 12.sp, lineHeight = 18.sp)
    }
}
