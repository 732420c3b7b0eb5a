package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.SectionHeading

/**
 * Lazy-list item that renders the shared SectionHeading component with the title "account
 * security".
 */
internal val AccountSecurityHeading: @Composable LazyItemScope.() -> Unit = {
    SectionHeading("账号安全")
}
