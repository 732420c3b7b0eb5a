/*
 * Renders an FAQ's answer text in muted white body style with 12dp of top padding.
 */
package com.altanex.comic.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.theme.mutedWhite

private class HelpCenterFaqAnswer(private val faq: FaqItem) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        Text(
            faq.answer,
            modifier = Modifier.padding(top = 12.dp),
            color = mutedWhite,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
