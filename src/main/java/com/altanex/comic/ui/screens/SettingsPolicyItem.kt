/*
 * Adds the user agreement row; a tap calls settingsScreenPolicy with both callbacks and the row
 * title.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsPolicyItem(
    private val onPolicy: (String) -> Unit,
    private val onPolicies: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProfileSettingRow("用户协议", { settingsScreenPolicy(onPolicy, onPolicies, "用户协议") })
    }
}
