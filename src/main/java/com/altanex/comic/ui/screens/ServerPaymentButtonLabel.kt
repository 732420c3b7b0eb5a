/*
 * Supplies the 12sp cyan label text placed inside a payment button's row.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.Cyan

internal class ServerPaymentButtonLabel(
    private val state: ServerPaymentEntryState
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Shows the view-benefits label only while a membership plan is being chosen and
        // managementOwner equals accountKey. Otherwise it shows renew / upgrade.
        Text(
            if (state.choosingMembershipPlan && state.managementOwner == state.accountKey) {
                "查看权益"
            } else {
                "续费 / 升级"
            },
            color = Cyan,
            fontSize = 12.sp
        )
    }
}
