/*
 * Draws a full-width, rounded, outlined logout button as a lazy list item. Tapping it only sets
 * the shared showLogoutConfirm state to true. Whoever owns and watches that state handles the
 * confirmation and the logout itself.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.InkSurface

@Composable
fun LazyItemScope.LogoutButtonItem(
    showLogoutConfirm: MutableState<Boolean>
) {
    // Background and border share the same 24dp corner shape, so the outline follows the fill.
    // Padding comes first in the chain, so the gap lies outside the fill, the border and the tap
    // area.
    Box(
        modifier = Modifier
            .padding(horizontal = 18.dp, vertical = 30.dp)
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .background(InkSurface, RoundedCornerShape(24.dp))
            .border(0.5.dp, InkLine, RoundedCornerShape(24.dp))
            .clickable { showLogoutConfirm.value = true },
        contentAlignment = Alignment.Center,
    ) {
        Text("退出登录", color = Cyan, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
    }
}
