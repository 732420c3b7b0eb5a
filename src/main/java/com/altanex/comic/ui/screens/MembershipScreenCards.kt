/*
 * The cards of the local membership page (MembershipScreen), built from the shared membership
 * pieces: the top bar with the tier tabs, the tier hero, the demo account status, the plan list
 * with the static benefits, the tier comparison and the service notes. Also the card shape, gap
 * and colors the page's privilege grid uses, and the prefix that marks a lost privilege.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.model.SubscriptionPlan
import com.altanex.comic.model.VirtualSession

/** Corner shape of every card on the membership page. */
val MembershipRedesignCardShape = RoundedCornerShape(16.dp)

/** Inner vertical padding of the membership cards; the same as the page's item spacing. */
val MembershipRedesignCardGap = 14.dp

/** Grey of card titles and captions on the membership page. */
val MembershipCardSubtle = Color(0xFF9C9E9D)

/** Orange of the plan badges, also used for limited privilege values. */
val MembershipOrange = Color(0xFFFF5B0A)

/** Prefix of a privilege value that a lower tier no longer has. */
const val MembershipDowngradeHint = "↓ "

/** True when the app theme is dark (its background is a dark color). */
@Composable
fun isMembershipDark(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

/** The strip behind a privilege value that starts with MembershipDowngradeHint. */
fun String.asMembershipDowngradeHintStripCard(): Modifier =
    Modifier.background(MembershipOrange.copy(alpha = 0.18f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp)

/** The rounded card that holds each block of the page. */
@Composable
private fun MembershipRedesignCard(tag: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .testTag(tag)
            .fillMaxWidth()
            .clip(MembershipRedesignCardShape)
            .background(if (isMembershipDark()) Color(0xFF1E1E1E) else Color.White.copy(alpha = 0.82f))
            .padding(horizontal = 12.dp, vertical = MembershipRedesignCardGap),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * The top bar and the tier tabs. The caption under the tabs takes the accent of the user's own
 * tier (current), as the page backdrop does.
 */
@Composable
fun MembershipTierSelectorCard(
    current: String,
    selected: String,
    caption: String,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().testTag("membership-tier-selector")) {
        MembershipTopBar(onBack = onBack, showBottomGap = false)
        MembershipTierTabs(selected, onSelect)
        Text(caption, Modifier.padding(top = 6.dp), color = membershipAccent(current), fontSize = 12.sp)
    }
}

/**
 * The selected tier's name in its accent, over the page's own backdrop tier (themeTier) when the
 * two differ.
 */
@Composable
fun MembershipTierHeroCard(themeTier: String, selected: String) {
    Column(Modifier.fillMaxWidth().testTag("membership-tier-hero")) {
        Text(selected, color = membershipAccent(selected), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (MembershipCatalog.normalize(themeTier) != selected) {
            Text("当前 ${MembershipCatalog.normalize(themeTier)}", color = MembershipCardSubtle, fontSize = 12.sp)
        }
    }
}

/**
 * The account card: the identity card of the session's signed-in user, with the demo's no-charge
 * note. isLoggedIn is the page's member flag; heldRank is the MembershipCatalog rank of the tier
 * the user holds, or -1 for none, since activeTier is already normalized and cannot tell.
 */
@Composable
fun MembershipLocalDemoStatusCard(
    isLoggedIn: Boolean,
    activeTier: String,
    heldRank: Int,
    session: VirtualSession,
    server: ServerSession,
) {
    MembershipRedesignCard("membership-demo-status") {
        if (session.loggedIn) {
            MembershipIdentityCard(
                name = session.nickname,
                avatar = session.avatar,
                verified = false,
                isPro = isLoggedIn && heldRank >= 0,
                tier = activeTier,
                credits = session.credits.toLong(),
                expiry = membershipExpiryText(if (server.enabled) server.profile else null),
            )
        } else {
            Text("登录后可开通会员", color = MembershipCardSubtle, fontSize = 13.sp)
        }
        Text("本地演示 · 虚拟支付不扣真实款项", color = MembershipCardSubtle, fontSize = 11.sp)
    }
}

/** The selected plan's credits, the plans of the selected tier and the static benefit list. */
@Composable
fun MembershipStaticBenefitsAndPlansCard(
    plans: List<SubscriptionPlan>,
    selectedPlanIndex: Int,
    selectedPlan: SubscriptionPlan?,
    onSelectPlan: (Int) -> Unit,
) {
    MembershipRedesignCard("membership-plans") {
        MembershipCreditHeadline(
            selectedPlan?.monthlyCredits?.toString() ?: "—",
            "算力值/月",
            selectedPlan?.generationSummary?.let { "套餐总量示例估算 · $it" }.orEmpty(),
            "",
        )
        plans.forEachIndexed { i, plan ->
            MembershipWidePlan(
                title = plan.title.replace("(连续包月)", ""),
                price = plan.price,
                selected = i == selectedPlanIndex,
                modifier = Modifier.testTag("membership-plan-$i"),
                badge = plan.badge,
                onClick = { onSelectPlan(i) },
            )
        }
        MembershipBenefits()
    }
}

/** The comparison of what each tier includes, under a caption. */
@Composable
fun MembershipPrivilegeLibraryCard(selected: String, caption: String) {
    MembershipRedesignCard("membership-privilege-library") {
        Text(caption, color = membershipAccent(selected), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        MembershipComparison()
    }
}

/** What the demo purchase does and does not do. */
@Composable
fun MembershipServiceGuaranteeCard() {
    MembershipRedesignCard("membership-service-guarantee") {
        MembershipBenefitList(
            "服务保障",
            listOf(
                "虚拟支付完成后演示会员权益生效",
                "单次开通，不签约自动扣款，不产生真实账单",
                "算力值仅限本账号使用，不可转让、不可兑换现金",
            ),
            "membership-guarantee",
        )
    }
}
