/*
 * Lays out the inside of a login field as one horizontal row: a leading glyph or icon, an optional
 * prefix label, the caller's editable content with a placeholder under it, and optional trailing
 * content. A non-blank prefix switches the row to the phone layout. The caller passes the editable
 * content as inner when invoking the class.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

internal class LanhuLoginFieldRowContent(
    private val prefix: String,
    private val icon: ImageVector,
    private val iconGap: Dp,
    private val separateAction: Boolean,
    private val trailing: (@Composable () -> Unit)?,
    private val value: String,
    private val placeholder: String,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A non-blank prefix always uses AccountGlyph with "phone" and ignores icon. An empty
            // or all-whitespace prefix falls back to icon.
            if (prefix.isNotBlank()) {
                AccountGlyph("phone", paperWhite, Modifier.size(16.dp))
            } else {
                Icon(icon, null, Modifier.size(16.dp), tint = paperWhite)
            }
            // iconGap follows the glyph in both branches.
            Spacer(Modifier.width(iconGap))
            // This uses the same isNotBlank test as the glyph choice, so the prefix text and the
            // phone glyph always appear together, followed by a fixed 12dp gap.
            if (prefix.isNotBlank()) {
                Text(prefix, color = paperWhite, fontSize = 14.sp, maxLines = 1)
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives this box all width left after the glyph, prefix and trailing
            // content. Both children are stacked at TopStart.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The check uses isEmpty, not isBlank, so a value of only spaces already hides the
                // placeholder.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        color = mutedWhite,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // inner is drawn after the placeholder, so the editable content sits on top of it.
                inner()
            }
            // Trailing content appears here only when separateAction is false and trailing is
            // non-null.
            if (!separateAction) trailing?.invoke()
        }
    }
}
