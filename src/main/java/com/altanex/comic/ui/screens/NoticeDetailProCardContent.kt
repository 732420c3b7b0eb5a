/*
 * Renders the body of one notice detail card: a circular badge holding a sparkle icon, then the
 * three strings of a Triple stacked as label, headline and body, then a time line. The class is
 * itself a composable ColumnScope lambda, so NoticeDetailItemContent can pass an instance as
 * ProCard's content, and Compose calls invoke with the column scope.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * The Triple is read by position: first is the cyan label, second the headline and third the muted
 * body text.
 */
internal class NoticeDetailProCardContent(
    private val detail: Triple<String, String, String>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Box(
            modifier = Modifier
                .size(50.dp)
                .background(cyan.copy(alpha = 0.11f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Outlined.AutoAwesome, contentDescription = null, tint = cyan)
        }
        Spacer(Modifier.height(15.dp))
        Text(detail.first, color = cyan, style = MaterialTheme.typography.labelLarge)
        Text(detail.second, color = paperWhite, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(10.dp))
        Text(detail.third, color = mutedWhite, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(14.dp))
        // This time text is a constant, so every notice shows the same time.
        Text("今天 10:18", color = dimWhite, style = MaterialTheme.typography.bodySmall)
    }
}
