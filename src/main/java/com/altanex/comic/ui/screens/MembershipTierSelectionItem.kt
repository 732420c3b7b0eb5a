/*
 * Renders the tier-selection item: a Column with a heading shown only to pro users, followed by
 * tier tabs whose callback writes into the shared selectedTier and agreed states.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.theme.paperWhite

/**
 * selectedTier and agreed are MutableState objects passed in from outside, so a write from the
 * tabs changes state owned beyond this item.
 */
internal class MembershipTierSelectionItem(
  internal val isPro: Boolean,
  internal val selectedTier: MutableState<String>,
  internal val agreed: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    // The top padding follows the same flag as the heading. With isPro true the Column gets 8.dp
    // above the heading; with isPro false it gets 0.dp and the tabs start flush.
    Column(Modifier.padding(top = if (isPro) 8.dp else 0.dp), Arrangement.Top, horizontalAlignment = Alignment.Start) {
      if (isPro) {
        Text(text = "选择会员套餐", color = paperWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
      }
      MembershipTierTabs(
        selected = selectedTier.value,
        onSelected = {
          selectedTier.value = it
          // Switching the selected plan resets consent so the user must
          // explicitly re-agree for the newly selected plan.
          agreed.value = false
        },
      )
    }
  }
}
