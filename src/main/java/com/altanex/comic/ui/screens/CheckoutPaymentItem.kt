/*
 * Renders a payment-method picker as a card with one tappable row per method label, each showing
 * an icon, the label and a round selection indicator. The selected method lives in the
 * caller-owned `payment` state. Tapping a row writes that row's label into it, and every row
 * recomposes to compare its own label against the new value.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.DimWhite
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.PaperWhite

@Composable
fun LazyItemScope.CheckoutPaymentItem(payment: MutableState<String>) {
    ProCard {
        // The stored value is the label text itself, so selection is matched by string equality. A
        // `payment` value that equals neither label leaves every indicator unselected.
        listOf("微信支付", "支付宝支付").forEachIndexed { index, method ->
            Row(
                Modifier.fillMaxWidth().clickable { payment.value = method }.padding(vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 40dp circle tints the icon background with Cyan at 10% alpha.
                Box(Modifier.size(40.dp).background(Cyan.copy(alpha = 0.10f), CircleShape), contentAlignment = Alignment.Center) {
                    Icon(if (index == 2) Icons.Outlined.CreditCard else Icons.Outlined.AccountBalanceWallet, contentDescription = null, tint = Cyan)
                }
                // `weight(1f)` lets the label take the leftover width, which pushes the indicator
                // to the row's right edge.
                Text(method, color = PaperWhite, modifier = Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.bodyLarge)
                // The indicator is filled Cyan with a check mark when this row is selected, and a
                // hollow DimWhite ring otherwise.
                Box(
                    Modifier.size(21.dp).border(1.5.dp, if (payment.value == method) Cyan else DimWhite, CircleShape)
                        .background(if (payment.value == method) Cyan else Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (payment.value == method) Icon(Icons.Rounded.Check, null, Modifier.size(15.dp), tint = InkBlack)
                }
            }
            // The 52dp start inset is the 40dp icon plus the 12dp label padding, so the divider
            // starts under the label text.
            if (index < 1) Box(Modifier.fillMaxWidth().padding(start = 52.dp).height(1.dp).background(InkLine))
        }
    }
}
