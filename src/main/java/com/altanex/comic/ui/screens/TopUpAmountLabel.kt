/*
 * Supplies a fixed lazy-list row: a 14 sp paper-white label that asks the user to pick a top-up
 * amount.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.paperWhite

internal object TopUpAmountLabel {
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "选择充值金额",
            color = paperWhite,
            fontSize = 14.sp,
        )
    }
}
