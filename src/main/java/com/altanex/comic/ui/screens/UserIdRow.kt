package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Builds the ID row with no value. The shown text comes from UserIdValue as
 * trailing content.
 */
internal val UserIdRow: @Composable LazyItemScope.() -> Unit = {
    ProfileSettingRow(
        title = "ID号",
        value = null,
        trailing = UserIdValue
    )
}
