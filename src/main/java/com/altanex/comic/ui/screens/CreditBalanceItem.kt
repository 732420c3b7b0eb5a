/*
 * Shows the balance card from profile JSON, using zero when the profile or its "credits" field is
 * absent.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun CreditBalanceItem(profile: JSONObject?) {
    ServerCreditBalanceCard(
        credits = profile?.optLong("credits") ?: 0L,
        sources = serverCreditBalanceSources(profile)
    )
}
