/*
 * Shows the chosen plan's monthly credits as a headline, with a dash when no plan is chosen. An
 * estimate note appears only when the plan has a generation summary.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.altanex.comic.model.SubscriptionPlan

// 在套餐文案下加一行轻量提示，明示此数为估算
internal class MembershipPlanCreditsItem(
  internal val chosen: SubscriptionPlan?,
  internal val themeTier: String,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    // When no summary exists, sub is an empty string rather than null.
    MembershipCreditHeadline(
      credits = chosen?.monthlyCredits?.toString() ?: "—",
      suffix = "算力值/月",
      detail = if (chosen != null && chosen.generationSummary != null) {
        "套餐总量示例估算 · ${chosen.generationSummary}"
      } else "",
      tier = themeTier,
    )
  }
}
