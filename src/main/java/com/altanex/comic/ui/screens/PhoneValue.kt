/*
 * Shows the phone number from the session in masked form, or an unbound label when it cannot be
 * masked.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.theme.mutedWhite

@Composable
fun RowScope.PhoneValue(session: VirtualSession) {
    // For 13812345678 this gives 138****5678; any other length, including an empty string, falls
    // back to the unbound text.
    Text(
        // An 11-digit number is shown with its middle four digits masked
        text = session.phone.takeIf { it.length == 11 }
            ?.let { "${it.take(3)}****${it.takeLast(4)}" }
            ?: "未绑定",
        color = mutedWhite,
    )
}
