/*
 * Renders a fixed vertical list of two payment-method rows, each with an icon, a label with an
 * optional status suffix and a choice indicator, and reports taps through one callback. The caller
 * owns the selection: each row is only compared against selected, and nothing is stored here. The
 * caller must pass back the value given to onSelected for the highlight to move.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.components.DesignSample
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * A null availableMethods makes every method available, while an empty set disables both rows. A
 * selected value that matches neither label leaves no row highlighted.
 */
@Composable
fun PaymentSelector(
    selected: String,
    availableMethods: Set<String>? = null,
    textSize: TextUnit = 15.sp,
    rowFill: Color = inkSurface,
    controlsEnabled: Boolean = true,
    allowClick: Boolean = true,
    onSelected: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val methods = listOf("微信支付", "支付宝支付")
        methods.forEach { method ->
            val enabled = allowClick && controlsEnabled && (availableMethods == null || availableMethods.contains(method))
            val active = selected == method
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).background(rowFill, RoundedCornerShape(10.dp))
                    .border(if (active) 1.dp else 0.5.dp, if (active) cyan else inkLine, RoundedCornerShape(10.dp)).clickable(enabled = enabled) { onSelected(method) }
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The icon key is chosen by exact comparison with the first label, so any other
                // label gets the second key.
                DesignSample(if (method == "微信支付") "payment_wechat" else "payment_alipay", Modifier.size(36.dp).clip(CircleShape))
                // Suffix shown when payment is not yet confirmed or the method is unavailable
                val hint = when {
                    // This case is checked first, so when clicks are blocked every row shows the
                    // pending suffix, even a row that is also unavailable.
                    !allowClick -> "（待确认）"
                    availableMethods != null && !availableMethods.contains(method) -> "（暂不可用）"
                    else -> ""
                }
                // The label colour depends only on allowClick and availability, so with
                // controlsEnabled false the text stays bright while taps are off.
                Text(
                    text = "$method$hint",
                    modifier = Modifier.weight(1f),
                    color = if (allowClick && (availableMethods == null || availableMethods.contains(method))) paperWhite else mutedWhite,
                    fontSize = textSize,
                    lineHeight = textSize * 1.5f,
                )
                // The indicator repeats the row's enabled rule and callback, so tapping the row or
                // the indicator reports the same method.
                LanhuChoiceIndicator(
                    selected = selected == method,
                    onChange = { onSelected(method) },
                    enabled = allowClick && controlsEnabled && (availableMethods == null || availableMethods.contains(method)),
                )
            }
        }
    }
}
