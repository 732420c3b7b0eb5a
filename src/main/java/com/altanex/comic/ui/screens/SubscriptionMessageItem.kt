/*
 * Shows the list's shared status message as small coral text. Because it reads message.value
 * during composition, the item recomposes whenever an action writes a new message.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.coral

internal class SubscriptionMessageItem(
    private val message: MutableState<String>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // An empty message still renders the tagged Text, just with nothing visible.
        Text(
            message.value,
            Modifier.testTag("subscription-message"),
            coral,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
