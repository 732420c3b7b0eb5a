/*
 * Adds the bio row to a lazy settings list; tapping it passes both callbacks and the "简介" field
 * name to settingsScreenEdit, and the row body renders the bio text.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsBioItem(
    private val onEditProfile: (String) -> Unit,
    private val onAccount: () -> Unit,
    private val bio: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProfileSettingRow("简介", { settingsScreenEdit(onEditProfile, onAccount, "简介") }) {
            SettingsBioContent(bio)
        }
    }
}
