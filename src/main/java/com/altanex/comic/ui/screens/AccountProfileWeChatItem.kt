/*
 * Returns a lazy-list item that draws a ProfileSettingRow with a constant title and value; tapping
 * it passes a fixed label to onSecurityAction.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun AccountProfileWeChatItem(onSecurityAction: (String) -> Unit): @Composable LazyItemScope.() -> Unit = {
    ProfileSettingRow(
        title = "微信账号",
        action = { onSecurityAction("微信绑定") },
        value = { Text("未绑定") },
    )
}
