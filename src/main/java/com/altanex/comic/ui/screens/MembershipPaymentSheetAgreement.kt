/*
 * Renders the agreement text of the membership payment sheet as a run of Text composables. They
 * are placed inside a caller's FlowRow, so the pieces wrap together when the width runs short. The
 * owner builds the class with its click handlers and then calls the instance like a function from
 * the FlowRow content.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite

// Agreement line of the payment sheet; the privacy policy link only shows when a handler is given.
private class MembershipPaymentSheetAgreement(
    private val onPolicies: () -> Unit,
    private val onPrivacyPolicy: (() -> Unit)?,
) {
    /**
     * The scope parameter is not read, but requiring it means a caller must supply a FlowRowScope.
     */
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        Text(
            text = "我已阅读并同意",
            color = mutedWhite,
            fontSize = 12.sp,
        )
        // Only the bracketed rules title reacts to taps, while the leading phrase stays plain
        // muted text.
        Text(
            text = "《会员规则》",
            modifier = Modifier.clickable(onClick = onPolicies),
            color = cyan,
            fontSize = 12.sp,
        )
        // The null check lets Kotlin smart-cast this private val to a non-null lambda for
        // clickable. When it is null, the line ends after the rules link.
        if (onPrivacyPolicy != null) {
            Text(
                text = "《隐私政策》",
                modifier = Modifier.clickable(onClick = onPrivacyPolicy),
                color = cyan,
                fontSize = 12.sp,
            )
        }
    }
}
