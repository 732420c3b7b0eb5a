/*
 * Lays out a sheet's body inside a BoxWithConstraints scope: a title bar with a centered title and
 * an end-aligned close button, followed by the caller's content. Height is capped by both a design
 * maximum and the space below the top safe-drawing inset. darkFooter switches the background
 * colour and adds the membership rim. obscured blurs the whole column, title and close button
 * included. onDismiss is reached only through the close button.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.paperWhite

internal class CreationSheetContent(
    private val designMaxHeight: Dp,
    private val darkFooter: Boolean,
    private val obscured: Boolean,
    private val titleHeight: Dp,
    private val content: @Composable ColumnScope.() -> Unit,
    private val title: String,
    private val onDismiss: () -> Unit
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) = with(scope) {
        val statusBarTop = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()
        // For example, with a 600 dp design maximum, a 700 dp box and a 24 dp top inset, the cap
        // is min(600, 676) = 600 dp; in a 500 dp box it becomes 476 dp. coerceAtLeast keeps the
        // cap at zero or more when the inset is larger than the box.
        val maxSheetHeight = minOf(designMaxHeight, (maxHeight - statusBarTop).coerceAtLeast(0.dp))
        val sheetModifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxSheetHeight)
            .background(if (darkFooter) Color(0xFF1D1D28) else creationSheetColor)
            .then(if (darkFooter) Modifier.membershipSheetRim() else Modifier)
            .blur(if (obscured) 10.dp else 0.dp)
        Column(
            modifier = sheetModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = titleHeight), contentAlignment = Alignment.TopStart) {
                // The 54 dp horizontal padding on both sides keeps the centered title clear of the
                // close button at the end and keeps it visually centered.
                val titleStyle = Modifier.align(Alignment.Center).padding(horizontal = 54.dp, vertical = 6.dp)
                Text(
                    text = title,
                    modifier = titleStyle,
                    color = paperWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp
                )
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    content = { CreationSheetCloseIcon(title)() }
                )
            }
            // The caller's content runs in this Column's scope beneath the title bar, so it shares
            // the height cap, background and blur.
            content()
        }
    }
}
