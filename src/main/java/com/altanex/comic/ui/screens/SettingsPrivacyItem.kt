/*
 * Adds the privacy settings row to a lazy list and forwards taps straight to onPrivacy.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsPrivacyItem(
    private val onPrivacy: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProfileSettingRow("隐私设置", onPrivacy)
    }
}
