/*
 * Builds the nickname settings row. Its trailing text comes from NicknameValue, and its click
 * action comes from SettingsScreenEdit, with the nickname label as destination.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.NicknameItem(
    onEditProfile: (String) -> Unit,
    onAccount: () -> Unit,
    isLoggedIn: Boolean,
    nickname: String
) {
    ProfileSettingRow(
        label = "昵称",
        onClick = SettingsScreenEdit(
            onEditProfile = onEditProfile,
            onAccount = onAccount,
            destination = "昵称"
        ),
        trailing = { NicknameValue(isLoggedIn, nickname) },
    )
}
