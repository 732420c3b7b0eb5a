/*
 * Draws one selectable chip for each fixed feedback category inside a FlowRow scope and reports
 * taps through onCategory. The caller owns the selected category. This class only compares each
 * chip against it and never changes it, so the highlight moves only when the caller passes a new
 * category. The chips act as a radio group for accessibility.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.PaperWhite

/**
 * The enabled flag turns every chip's click on or off at once. chipShape is used for both the clip
 * and the selected border, so their corners always match.
 */
private class LanhuFeedbackChips(
    private val category: String,
    private val chipShape: RoundedCornerShape,
    private val enabled: Boolean,
    private val onCategory: (String) -> Unit
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Selection matches by exact string, so a category outside this list leaves every chip
        // unselected.
        val categories = listOf("投诉用户", "功能异常", "新功能建议", "其他")
        // Each chip's click lambda is remembered, keyed on onCategory and the chip text. Test tags
        // are built from the chip text, so renaming a label also changes its tag.
        categories.forEach { chip ->
            val selected = chip == category
            // The third label has a minimum width of 90 dp and the others 80 dp. The gradient
            // border is drawn only on the selected chip, and the press indication is turned off.
            Box(
                modifier = Modifier
                    .widthIn(min = if (chip == "新功能建议") 90.dp else 80.dp)
                    .heightIn(min = 28.dp)
                    .clip(chipShape)
                    .background(Color(0xFF3C3C45))
                    .then(if (selected) Modifier.border(1.dp, Brush.horizontalGradient(listOf(Color(0xFFBEAEF5), Cyan)), chipShape) else Modifier)
                    .selectable(selected = selected, interactionSource = null, indication = null, enabled = enabled, role = Role.RadioButton, onClick = remember(onCategory, chip) { { onCategory(chip) } })
                    .testTag("feedback-type-$chip")
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(chip, color = PaperWhite, fontSize = 13.sp, fontWeight = FontWeight(350), lineHeight = 19.5.sp)
            }
        }
    }
}
