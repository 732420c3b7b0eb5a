/*
 * Draws a text label over a short underline bar and makes the whole column a selectable tab. The
 * caller owns the selected flag, and clicks go straight to the caller's onClick. The flag only
 * switches the text color, size and weight and the bar's gradient.
 */
package com.altanex.comic.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

@Composable
internal fun Modifier.underlineTabSelection(
    selected: Boolean,
    onClick: () -> Unit,
): Modifier {
    // Remembered so the same interaction source survives recompositions of the tab.
    val interactionSource = remember { MutableInteractionSource() }

    // indication = null draws no press ripple. Role.Tab lets accessibility services announce the
    // element as a tab together with its selected state.
    return selectable(
        selected = selected,
        interactionSource = interactionSource,
        indication = null,
        role = Role.Tab,
        onClick = onClick,
    )
}

@Composable
internal fun UnderlineTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selection modifier is chained after the caller's modifier, so any padding the caller
    // adds lies outside the clickable area. The 44.dp minimum keeps the tab tall enough to tap.
    Column(
        modifier = modifier
            .heightIn(min = 44.dp)
            .underlineTabSelection(selected = selected, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The font grows from 13.sp to 18.sp when selected, and the fixed 24.sp lineHeight gives
        // both sizes the same line spacing.
        Text(
            text = label,
            color = if (selected) paperWhite else mutedWhite,
            fontSize = if (selected) 18.sp else 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )
        Spacer(Modifier.height(6.dp))
        // When selected, the bar fades from transparent on the left to cyan on the right. When not
        // selected, both gradient stops are transparent, so the bar is invisible but still takes
        // up 25x3.dp.
        Box(
            Modifier
                .width(25.dp)
                .height(3.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            if (selected) cyan else Color.Transparent,
                        ),
                    ),
                    shape = RoundedCornerShape(3.dp),
                ),
        )
    }
}
