/*
 * Draws the notifications screen's top bar as a lazy-list item: a back button and title grouped on
 * the left, and a tappable text label on the right. Tapping the label writes true into the
 * read-all state it shares with NoticeItem, which then shows every row as read; nothing here sets
 * that state back to false.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.RoundIconButton
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

internal class NotificationsHeader(
    private val readAll: MutableState<Boolean>,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // SpaceBetween pushes the left group and the label to opposite ends of the full-width row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                RoundIconButton(icon = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", onClick = onBack)
                Text("消息中心", color = paperWhite, style = MaterialTheme.typography.headlineMedium)
            }
            // Because clickable comes before padding in the chain, the 8.dp padding is part of the
            // tap area.
            Text(
                "全部已读",
                modifier = Modifier.clickable { readAll.value = true }.padding(8.dp),
                color = mutedWhite,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
