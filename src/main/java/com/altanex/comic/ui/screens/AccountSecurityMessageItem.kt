/*
 * Shows the current message in coral as a lazy-list item; because message.value is read inside the
 * lambda, the item recomposes whenever that state changes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.altanex.comic.ui.theme.coral

internal fun AccountSecurityMessageItem(message: MutableState<String>): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = message.value,
        color = coral,
    )
}
