/*
 * Renders the account security screen's top bar with its title and passes the back action straight
 * through to DetailTopBar.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.altanex.comic.ui.components.DetailTopBar

private class ServerSecurityTopBarItem constructor(private val onBack: () -> Unit) {
            @Composable
            fun invoke(itemScope: LazyItemScope) {
                DetailTopBar(title = "账号安全", onBack = onBack)
            }
        }
