/*
 * Captures twelve screen values, among them the selected tier, consent flag, chosen plan and
 * selected index, and hands them with the LazyListScope it receives to one function.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.SubscriptionPlan
import com.altanex.comic.model.VirtualSession

// ktlint-disable
// @formatter:off
class MembershipScreenKtExternalSyntheticLambda23(
    val onBack: () -> Unit,
    val isPro: Boolean,
    val session: VirtualSession,
    val current: String,
    val credits: Int,
    val server: ServerSession,
    val selectedTier: MutableState<String>,
    val agreed: MutableState<Boolean>,
    val chosen: SubscriptionPlan?,
    val themeTier: String,
    val plans: List<Any?>,
    val selectedIndex: MutableIntState
) : (LazyListScope) -> Any? {
    /**
     * The scope goes last, after the captured values in declaration order. The MutableState and
     * MutableIntState fields are object references, so the callee writes into the same state
     * objects the creator holds.
     */
    override fun invoke(scope: LazyListScope): Any? = `$r8$lambda$_dsirD1wS58i88GC80QXfCzD_eo`(onBack, isPro, session, current, credits, server, selectedTier, agreed, chosen, themeTier, plans, selectedIndex, scope)
}
