/*
 * Holds five captured values and, when called with no arguments, passes them in declaration order
 * to one function, returning its result.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

// ktlint-disable
// @formatter:off
class MembershipScreenKtExternalSyntheticLambda18(
    val isPro: Boolean,
    val tier: String,
    val plans: List<Any?>,
    val state: MutableState<Any?>,
    val themeTier: String
) : () -> Any? {
    override fun invoke(): Any? = `$r8$lambda$_69VLmSBaGnhL_PB82NLk_UlUXo`(isPro, tier, plans, state, themeTier)
}
