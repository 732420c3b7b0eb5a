/*
 * Captures fourteen values (texts, two flags, a Modifier, a tier, a click handler and three
 * integers) and replays them with a Composer and flags each time it is invoked.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// ktlint-disable
// @formatter:off
class MembershipScreenKtExternalSyntheticLambda5(
    val title: String,
    val subtitle: String,
    val price: String,
    val priceUnit: String,
    val selected: Boolean,
    val enabled: Boolean,
    val modifier: Modifier,
    val note: String,
    val buttonText: String,
    val tier: String,
    val onClick: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaultMask: Int
) : (Composer, Int) -> Any? {
    /**
     * The Composer and flags are appended after the captured values, which keep their declaration
     * order.
     */
    override fun invoke(composer: Composer, flags: Int): Any? = `$r8$lambda$vIsg3D9n3rw6qHm_x0gntdcGHAg`(title, subtitle, price, priceUnit, selected, enabled, modifier, note, buttonText, tier, onClick, changed, changed1, defaultMask, composer, flags)
}
