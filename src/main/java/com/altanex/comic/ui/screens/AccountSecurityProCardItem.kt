/*
 * Places the security card content inside a ProCard as a lazy-list item, passing session and
 * onComplete straight through.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.ProCard

/**
 * Builds the content lambda once per call, so the same session and callback apply to every tap on
 * the card's button.
 */
internal fun AccountSecurityProCardItem(
    session: VirtualSession,
    onComplete: (String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    ProCard(
        content = AccountSecurityProCardContent(session, onComplete),
    )
}
