/*
 * Draws the "账号安全" row, whose tap runs the caller's onSecurity callback instead of writing editor
 * state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SecurityRowItem(
    private val onSecurity: () -> Unit,
) {
    @Composable
    fun Content(rowScope: LazyItemScope) {
        with(rowScope) {
            ProfileSettingRow("账号安全", onClick = onSecurity)
        }
    }
}
