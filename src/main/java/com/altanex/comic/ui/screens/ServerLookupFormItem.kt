/*
 * Builds a lazy list item holding a card where the user types an order id and starts a lookup. The
 * id text and busy flag come from the caller, and edits go back out through onLookupId, so the
 * field shows only what the caller stores. While busy, both the field and the button are disabled;
 * pressing the button clears focus and then calls onLookup.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

/**
 * All inputs are read-only values captured by content, so showing a changed id or busy flag needs
 * a new instance.
 */
internal class ServerLookupFormItem(
    private val busy: Boolean,
    private val lookupId: String,
    private val onLookupId: (String) -> Unit,
    private val focus: FocusManager,
    private val onLookup: () -> Unit
) {
    // Lazy list item: a card with the order id field and the lookup button.
    val content: @Composable LazyItemScope.() -> Unit = {
        val cardShape = RoundedCornerShape(16.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(InkSurface.copy(alpha = 0.72f))
                .border(0.5.dp, InkLine, cardShape)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "按订单编号查找", color = PaperWhite, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // Text and container colors match whether focused or not, so focus shows only through
            // the border, Cyan versus InkLine.
            val colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = PaperWhite,
                unfocusedTextColor = PaperWhite,
                focusedContainerColor = InkBlack.copy(alpha = 0.5f),
                unfocusedContainerColor = InkBlack.copy(alpha = 0.5f),
                focusedBorderColor = Cyan,
                unfocusedBorderColor = InkLine
            )
            // A controlled field: typed text goes to onLookupId and the field always shows
            // lookupId, so typing appears only once the caller feeds the new value back.
            OutlinedTextField(
                value = lookupId,
                onValueChange = onLookupId,
                modifier = Modifier.fillMaxWidth().testTag("server-order-lookup"),
                enabled = !busy,
                readOnly = false,
                placeholder = { Text("订单编号", color = MutedWhite) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = MutedWhite) },
                isError = false,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = colors
            )
            // Example: busy false with a lookupId of only spaces gives false, since isNotBlank
            // rejects whitespace-only text; any non-space character with busy false enables the
            // button.
            val enabled = !busy && lookupId.isNotBlank()
            val text = "查找订单"
            val modifier = Modifier.testTag("server-order-lookup-submit")
            // Focus is cleared first, so the text field is no longer focused when onLookup runs.
            val onClick = {
                focus.clearFocus()
                onLookup()
            }
            ProActionButton(text, onClick, modifier, enabled)
        }
    }
}
