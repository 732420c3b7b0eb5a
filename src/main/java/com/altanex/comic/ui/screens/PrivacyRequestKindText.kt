package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite

// Label of a kind choice; the selected kind is highlighted
fun PrivacyRequestKindText(
    value: String,
    kindState: MutableState<String>
): @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(privacyRequestKind(value), color = if (kindState.value == value) cyan else mutedWhite)
}
