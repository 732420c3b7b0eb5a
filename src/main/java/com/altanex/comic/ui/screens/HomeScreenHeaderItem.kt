/*
 * Holds the home header's credit count, unread-notification flag and three callbacks so the screen
 * can emit it as a lazy list item. invoke, an extension on LazyItemScope, passes every value
 * unchanged to LanhuHeader.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenHeaderItem(
    private val credits: Int,
    private val onOpenCredits: () -> Unit,
    private val onOpenNotifications: () -> Unit,
    private val onSearch: () -> Unit,
    private val hasUnreadNotifications: Boolean,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        LanhuHeader(
            credits = credits,
            onOpenCredits = onOpenCredits,
            onOpenNotifications = onOpenNotifications,
            onSearch = onSearch,
            hasUnreadNotifications = hasUnreadNotifications,
        )
    }
}
