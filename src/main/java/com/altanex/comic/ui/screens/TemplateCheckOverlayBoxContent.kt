/*
 * Draws the status card shown over a template image, either while the image is being checked or
 * after it has been rejected. The checking flag decides the card's test tag, whether it can be
 * tapped, whether it shows a loading spinner or an orange exclamation badge, its message and its
 * spacing. Content is an extension on BoxWithConstraintsScope so it can read maxHeight to place
 * the card. Taps call onRetry only in the rejected state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.paperWhite
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

internal class TemplateCheckOverlayBoxContent(
    private val checking: Boolean,
    private val onRetry: () -> Unit,
    private val error: String
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The top padding is maxHeight minus 260dp, floored at 0 and capped at 253dp. A 400dp box
        // gives 140dp, a 600dp box gives 253dp and a 200dp box gives 0. verticalScroll keeps the
        // card reachable when the space left below is short.
        Column(
            modifier = Modifier
                .padding(
                    top = minOf(253.dp, (maxHeight - 260.dp).coerceAtLeast(0.dp))
                )
                .width(226.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The card is at least 125dp tall. Apart from the text, its spacers and indicator add
            // up to 104dp while checking and 83dp when rejected.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 125.dp)
                    .testTag(if (checking) "template-reference-checking" else "template-reference-rejected")
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xCC090915))
                    .then(
                        if (checking) {
                            Modifier
                        } else {
                            // Only the rejected card gets the accessibility description and click
                            // handler, so taps during checking do nothing.
                            Modifier
                                .semantics { contentDescription = "重新选择图片" }
                                .clickable(onClick = onRetry)
                        }
                    )
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(16.5.dp))
                if (checking) {
                    // The spinner and the badge are both 32dp, so the indicator takes the same
                    // room in either state.
                    CreationLoadingIndicator(Modifier.size(32.dp))
                } else {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .background(Color(0xFFFF531D), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "!",
                            color = Color.White,
                            fontSize = 27.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The gap below the indicator is 31.5dp while checking and 17.5dp when rejected.
                Spacer(Modifier.height((if (checking) 31.5f else 17.5f).dp))
                Text(
                    when {
                        checking -> "图片检查中，请耐心等候…"
                        // A blank error, whether empty or only whitespace, falls back to the
                        // generic rejection message. Any other error text is shown as it is.
                        error.isBlank() -> "所选图片无法使用，请重新选择其他图片"
                        else -> error
                    },
                    color = paperWhite,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                    textAlign = TextAlign.Center
                )
                // The bottom gap is 24dp while checking and 17dp when rejected.
                Spacer(Modifier.height((if (checking) 24 else 17).dp))
            }
        }
    }
}
