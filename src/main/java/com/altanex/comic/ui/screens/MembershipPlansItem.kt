/*
 * Renders the subscription plans as a vertical stack of MembershipWidePlan cards inside a lazy
 * list item. The caller owns both the selected index and the agreement flag. This item reads the
 * index and writes both values on click, so the parent recomposes with the new choice.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.SubscriptionPlan

@Composable
private fun LazyItemScope.MembershipPlansItem(
    plans: List<SubscriptionPlan>,
    selectedPlan: MutableIntState,
    agreed: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.testTag("membership-plans"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Selection is tracked by list position, so reordering plans moves it, and an out-of-range
        // index leaves no card selected. The parenthesised suffix is stripped from each title.
        plans.forEachIndexed { i, plan ->
            MembershipWidePlan(
                title = plan.title.replace("(连续包月)", ""),
                price = plan.price,
                selected = i == selectedPlan.intValue,
                modifier = Modifier.testTag("membership-plan-$i"),
                badge = plan.badge,
                onClick = {
                    selectedPlan.intValue = i
                    // Changing the plan requires agreeing again
                    agreed.value = false
                }
            )
        }
    }
}
