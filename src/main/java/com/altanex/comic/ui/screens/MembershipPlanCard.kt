/*
 * Draws one selectable membership plan card: a fixed-size box showing a title, a price row, credit
 * details that change with whether a note is given, and an optional corner badge. The caller owns
 * the selection state; the card only reports taps through onClick and styles itself from selected
 * and highlighted.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

/*
 * Selectable plan card: a glass-styled box with the plan title, price,
 * credit labels and an optional corner badge.
 */
@Composable
fun MembershipPlanCard(
    title: String,
    price: String?,
    creditLabel: String,
    unitLabel: String,
    selected: Boolean,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
    unitSuffix: String = "算力值",
    note: String = "",
    badge: String? = null,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // A selected card gets a two-colour horizontal gradient border at 2dp. An unselected card gets
    // a three-colour linear gradient at 0.5dp, so the thicker, brighter border is the only frame
    // cue for selection.
    val borderBrush = if (selected) {
        Brush.horizontalGradient(listOf(Color(0xFFB9A8FF), Cyan))
    } else {
        Brush.linearGradient(
            listOf(
                Color(0xFF64646E),
                Color(0xFF292933),
                Color(0xFF676772),
            ),
        )
    }
    // The modifier order is background, then border, then selectable. This puts the click and
    // ripple area over the whole rounded card. Role.RadioButton together with the selected flag
    // tells accessibility services that this card is one choice among several.
    Box(
        modifier = modifier
            .width(114.dp)
            .height(168.dp)
            .membershipGlassBackground(12.dp)
            .border(
                width = if (selected) 2.dp else 0.5.dp,
                brush = borderBrush,
                shape = shape,
            )
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            ),
    ) {
        // The 20dp top padding keeps the title clear of the badge drawn in the top-end corner.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 7.dp)
                .padding(top = 20.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = PaperWhite, fontSize = 14.sp, lineHeight = 21.sp, maxLines = 1)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // The currency sign is drawn only for a real price. A null price shows fixed
                // placeholder text at the large price size with no sign.
                if (price != null) {
                    Text(
                        "¥",
                        color = if (highlighted) Color(0xFF52E8F2) else PaperWhite,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        modifier = Modifier.padding(bottom = 5.dp),
                    )
                }
                Text(
                    price ?: "待配置",
                    color = if (highlighted) Color(0xFF52E8F2) else PaperWhite,
                    fontSize = 32.sp,
                    lineHeight = 48.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The weighted spacer takes the leftover height of the 168dp card, so the credit lines
            // always sit at the bottom whatever the title and price take.
            Spacer(Modifier.weight(1f))
            // A note that is empty (the default) or whitespace-only selects the plain layout. A
            // non-blank note shows bulleted credit and note lines instead, and unitLabel is not
            // shown at all.
            if (note.isNotBlank()) {
                Text(
                    "• $creditLabel",
                    color = Color(0xFFD0D0D5),
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "• $note",
                    color = Color(0xFFD0D0D5),
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                    maxLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // The suffix is added only when missing: a creditLabel of "500" gets it appended,
                // while one already ending with it is left unchanged. The check always uses this
                // fixed literal, not unitSuffix.
                Text(
                    creditLabel + if (creditLabel.endsWith("算力值")) "" else "算力值",
                    color = MutedWhite,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A blank unitLabel drops both the line and its spacer. Otherwise unitSuffix is
                // joined directly with no separator.
                if (unitLabel.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        unitLabel + unitSuffix,
                        color = MutedWhite,
                        fontSize = 10.sp,
                        lineHeight = 14.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // The badge is declared after the Column, so it draws on top at the top-end corner. The
        // 1dp inset keeps it inside the border. Background comes before the horizontal padding, so
        // the coloured tab includes that 4dp padding.
        if (badge != null) {
            Text(
                badge,
                color = PaperWhite,
                fontSize = 10.sp,
                lineHeight = 15.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 1.dp, end = 1.dp)
                    .background(Color(0xFFFF5B12), RoundedCornerShape(topEnd = 10.dp, bottomStart = 9.dp))
                    .padding(horizontal = 4.dp),
            )
        }
    }
}
