/*
 * Renders parts of a server security form in Compose: a two-tab mode selector, a digit-only code
 * field and the text of a send-code action. Each composable reads and writes MutableState holders
 * owned by the caller, so they share state only through those holders. While busy is true, the
 * tabs and the field are disabled, and the label is dimmed.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.DimWhite
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import com.altanex.comic.ui.theme.Violet

/**
 * Each option string is both the tab text and the value stored in mode, so a tab is highlighted
 * only when mode holds that exact string; any other value leaves both tabs plain.
 */
@Composable
internal fun LazyItemScope.ServerSecurityOptionItemView(
    mode: MutableState<String>,
    confirmation: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // selectableGroup exposes the two tabs to accessibility services as one group, and the 4dp
    // padding keeps each pill inside the rounded track.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .background(InkSurface, RoundedCornerShape(30.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Weight 1f splits the width equally between the two tabs. A selected tab gets the
        // gradient and the cyan border; an unselected one gets an empty Modifier, so only the clip
        // applies. Clipping before selectable keeps the ripple inside the rounded shape.
        listOf("\u6539\u7ed1\u624b\u673a\u53f7", "\u505c\u7528\u8d26\u53f7").forEach { option ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 38.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .then(
                        if (mode.value == option) Modifier
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Violet.copy(alpha = 0.22f), Cyan.copy(alpha = 0.18f))
                                )
                            )
                            .border(0.5.dp, Cyan, RoundedCornerShape(26.dp))
                        else Modifier
                    )
                    .selectable(
                        selected = mode.value == option,
                        enabled = !busy.value,
                        role = Role.Tab,
                        onClick = {
                            // Switching mode clears the pending confirmation and status message
                            mode.value = option
                            confirmation.value = ""
                            message.value = ""
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The text colour uses the same mode test as the background, so highlight and text
                // stay in step.
                Text(
                    text = option,
                    color = if (mode.value == option) PaperWhite else MutedWhite,
                    fontSize = 14.sp
                )
            }
        }
    }
}

@Composable
internal fun LazyItemScope.ServerSecurityOriginalCodeField(
    code: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // The filter runs on every edit, so pasted text is cleaned too: for example, "12a3456789"
    // becomes "123456789" and then "123456".
    AccountFormField(
        code.value,
        // Keep digits only, at most 6
        { code.value = it.filter { c -> c.isDigit() }.take(6) },
        "\u539f\u53f7\u7801\u9a8c\u8bc1\u7801",
        !busy.value,
        true,
        "security-original-code"
    )
}

@Composable
internal fun RowScope.ServerSecuritySendCodeLabel(
    remaining: MutableIntState,
    busy: MutableState<Boolean>
) {
    // When remaining is 42, the label shows the countdown as "42s" plus the escaped suffix. It
    // turns cyan only when busy is false and remaining is exactly zero, so a negative count shows
    // the send text but dimmed.
    Text(
        text = if (remaining.intValue > 0) "${remaining.intValue}s \u540e\u53ef\u91cd\u53d1"
        else "\u53d1\u9001\u539f\u53f7\u7801\u9a8c\u8bc1\u7801",
        color = if (!busy.value && remaining.intValue == 0) Cyan else DimWhite
    )
}
