/*
 * Renders the account-deactivation row. Tapping it only sets showDeactivateConfirm to true, and
 * nothing here resets it.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DeactivateSettingItem(
    private val showDeactivateConfirm: MutableState<Boolean>
) : LazyListItem {
    @Composable
    override fun LazyItemScope.Content() {
        ProfileSettingRow("注销账户", { showDeactivateConfirm.value = true })
    }
}
