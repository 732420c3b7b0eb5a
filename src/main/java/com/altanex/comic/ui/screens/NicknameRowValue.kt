/*
 * Shows the trailing nickname text of a profile row, kept to one line and cut with an ellipsis.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.MutedWhite

@Composable
fun RowScope.NicknameValue(
    isLoggedIn: Boolean,
    nickname: String
) {
    // When logged out, the fixed not-logged-in label replaces the nickname, whatever the nickname
    // holds.
    Text(
        text = if (isLoggedIn) nickname else "未登录",
        color = MutedWhite,
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
