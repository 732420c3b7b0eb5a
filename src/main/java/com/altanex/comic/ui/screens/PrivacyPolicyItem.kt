/*
 * Renders one privacy-policy settings row whose tap passes both callbacks and its label to
 * settingsScreenPolicy.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PrivacyPolicyItem(
    private val onPolicy: (String) -> Unit,
    private val onPolicies: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProfileSettingRow(
            label = "隐私政策",
            onClick = { settingsScreenPolicy(onPolicy, onPolicies, "隐私政策") }
        )
    }
}
