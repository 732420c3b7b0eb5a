/*
 * Returns a lazy-list item that draws a ProfileSettingRow with a constant status text; its action
 * hands onSecurityAction one fixed label.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun AccountProfilePasswordItem(onSecurityAction: (String) -> Unit): @Composable LazyItemScope.() -> Unit = {
    ProfileSettingRow(
        title = "登录密码",
        action = { onSecurityAction("修改密码") },
        value = { Text("未设置") },
    )
}
