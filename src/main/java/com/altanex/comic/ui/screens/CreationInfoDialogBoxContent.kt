/*
 * Draws a modal info card over a full-size tap layer inside a BoxWithConstraints. Tapping outside
 * the card calls onDismiss, and the card's confirm button calls onConfirm. The caller's maxHeight
 * decides how far down the card sits, and the card scrolls when its text is taller than the space
 * left. The tap layer is emitted before the card, so the card is drawn on top of it.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.paperWhite

/**
 * Holds only the two callbacks and the message and keeps no state of its own, so any remembered
 * state lives in the composition where invoke runs.
 */
internal class CreationInfoDialogBoxContent(
    val onDismiss: () -> Unit,
    val message: String,
    val onConfirm: () -> Unit,
) {
    /**
     * Declared as an extension on BoxWithConstraintsScope because it reads maxHeight, so it can
     * only be called inside a BoxWithConstraints content lambda with an instance of this class in
     * scope.
     */
    @Composable
    fun BoxWithConstraintsScope.invoke() {
            // matchParentSize sizes this layer to the box without changing the box's own measured
            // size. indication = null means a tap outside the card shows no ripple and only calls
            // onDismiss.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss,
                    ),
            )
            Column(
                modifier = Modifier
                    .padding(top = minOf(196.dp, (maxHeight - 216.dp).coerceAtLeast(0.dp)), bottom = 16.dp)
                    .width(267.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(Color(0xFF292933))
                    .border(
                        width = 0.5.dp,
                        color = Color.White.copy(alpha = 0.28f),
                        shape = RoundedCornerShape(15.dp),
                    )
                    // Touches on the card stay on the card so they don't reach the dismiss layer behind it.
                    .pointerInput(Unit) {
                        // Handles one gesture per loop in the Main pass, after the card's own content
                        // (its button) has had each change, and consumes every press and release;
                        // moves stay unconsumed, as a consumed move cancels the button's press. The
                        // inner loop ends only once no pointer is still pressed, so the release event
                        // is consumed too.
                        awaitEachGesture {
                            do {
                                val event = awaitPointerEvent(PointerEventPass.Main)
                                event.changes.forEach { pointerInputChange ->
                                    if (pointerInputChange.pressed != pointerInputChange.previousPressed) pointerInputChange.consume()
                                }
                            } while (event.changes.any { pointerInputChange -> pointerInputChange.pressed })
                        }
                    }
                    .testTag("creation-info-card")
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(31.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                    Text(
                        text = message.replace("\n", ""),
                        color = paperWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp,
                    )
                    // Pill-shaped confirm button. RoundedCornerShape(50) rounds each corner by
                    // half the 37dp height, and a tap anywhere in the 170 by 37dp box calls
                    // onConfirm.
                    Box(
                        modifier = Modifier
                            .width(170.dp)
                            .height(37.dp)
                            .clip(RoundedCornerShape(50))
                            .background(
                                Brush.horizontalGradient(
                                listOf(
                            Color(0xFFBBAAFE),
                            Color(0xFF77E7D8),
                        )),
                            )
                            .clickable(onClick = onConfirm),
                        contentAlignment = Alignment.Center,
                    ) {
                            Text("好的，我已知晓", color = Color(0xFF080C23), fontSize = 14.sp)
                    }
            }
    }
}
