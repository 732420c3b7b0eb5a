/*
 * Wraps the rules column from InspirationRulesContent in a ProCard as one
 * lazy-list row.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.ProCard

internal object InspirationRulesCard {
    val content: @Composable LazyItemScope.() -> Unit = {
        ProCard(content = InspirationRulesContent.content)
    }
}
