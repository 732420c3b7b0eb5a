/*
 * Shows a card with the current credit count and a daily check-in button. The caller owns the
 * checkedIn state and is expected to add the reported reward to the credits it passes back in. The
 * button writes that state directly and then reports a fixed reward of 3 through onClaim.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.proBorderGradient
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

@Composable
fun TaskCenterCreditsItem(credits: Int, checkedIn: MutableState<Boolean>, onClaim: (Int) -> Unit) {
    // Clip and border use the same 24.dp rounded shape, so the gradient background and the outline
    // share one edge. Padding comes last, so it insets only the content and not the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF172B30), Color(0xFF29253E), Color(0xFF111116))))
            .border(1.dp, proBorderGradient(), RoundedCornerShape(24.dp))
            .padding(20.dp)
    ) {
        Column {
            Text("当前灵感值", color = MutedWhite, style = MaterialTheme.typography.bodyMedium)
            // The credits value is shown exactly as toString gives it, with no formatting, so zero
            // or negative values appear unchanged.
            Text(credits.toString(), color = PaperWhite, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(16.dp))
            // Both the label and the enabled flag read checkedIn.value. Once onClick sets it to
            // true, recomposition switches to the checked-in text and disables the button. The
            // flag is set before onClaim(3) runs.
            ProActionButton(
                text = if (checkedIn.value) "今日已签到" else "签到领取 3 灵感值",
                enabled = !checkedIn.value,
                onClick = {
                    checkedIn.value = true
                    onClaim(3)
                }
            )
        }
    }
}
