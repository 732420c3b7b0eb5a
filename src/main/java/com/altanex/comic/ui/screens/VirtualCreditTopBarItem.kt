/*
 * Renders the credit-details top bar as one lazy list item, with the back and recharge actions
 * going to the two handlers.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.DetailTopBar

internal class VirtualCreditTopBarItem(
    private val onBack: () -> Unit,
    private val onRecharge: () -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke() {
        DetailTopBar("算力值明细", onBack, "充值", onRecharge)
    }
}
