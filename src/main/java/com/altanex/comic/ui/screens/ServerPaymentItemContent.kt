/*
 * Renders one lazy-list item for a payment screen. It always shows a top bar whose orders action
 * updates the shared entry state. For members only, it also shows an identity card filled from the
 * profile JSON.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ServerPaymentItemContent(
    private val onBack: () -> Unit,
    private val state: ServerPaymentEntryState,
    private val member: Boolean,
    private val profile: JSONObject?,
    private val currentTier: String
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column {
            // The orders callback first sets showOrders on the shared state, then passes reload to
            // state.action.
            MembershipTopBar(
                onBack,
                "我的订单",
                { state.showOrders = true; state.action { state.reload() } },
                member
            )
            if (member) {
                // A null profile yields an empty nickname, an empty avatar and zero credits. The
                // tier comes from the constructor, not from the profile.
                MembershipIdentityCard(
                    profile?.optString("nickname").orEmpty(),
                    profile?.optString("avatar_url").orEmpty(),
                    true,
                    true,
                    currentTier,
                    profile?.optLong("credits") ?: 0L,
                    membershipExpiryText(profile)
                )
            }
        }
    }
}
