/*
 * Shows the flow's error text as a small coral line inside a lazy list item, reading flow.error
 * each time it composes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.altanex.comic.data.ServerSubscriptionFlow
import com.altanex.comic.ui.theme.coral

@Composable
internal fun LazyItemScope.SubscriptionErrorItem(flow: ServerSubscriptionFlow) {
    Text(flow.error, color = coral, fontSize = 12.sp)
}
