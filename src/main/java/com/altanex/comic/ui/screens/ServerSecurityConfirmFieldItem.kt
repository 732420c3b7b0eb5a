/*
 * Renders the confirmation text field, disabled while busy; the deactivate button enables only
 * when this text matches its required phrase exactly.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ServerSecurityConfirmFieldItem(
    confirmation: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    AccountFormField(confirmation.value, { confirmation.value = it }, "输入：确认停用账号", enabled = busy.value.not());
}
