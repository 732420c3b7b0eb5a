/*
 * Shows a switch that mirrors and updates the session's paymentFailure setting.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import com.altanex.comic.model.VirtualSession

@Composable
fun RowScope.PaymentFailureSwitch(
    session: VirtualSession
) {
    // On only when the stored value is exactly "true"; toggling stores "true" or "false" through
    // it.toString().
    val checked = session.settings["paymentFailure"] == "true"
    Switch(
        checked = checked,
        onCheckedChange = { session.setting("paymentFailure", it.toString()) },
    )
}
