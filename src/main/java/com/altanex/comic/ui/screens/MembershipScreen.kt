/*
 * Renders the membership purchase page: the user picks a tier and a billing plan, sees that tier's
 * privileges, and opens a payment sheet whose confirmation passes the tier and plan title to
 * onPurchase. MembershipScreen derives everything from the normalized active tier and the login
 * state: which plans are offered, which plan is preselected, whether the user already holds the
 * choice, and what the bottom button says. The chosen tier, plan index, payment method, agreement
 * tick and sheet visibility all survive recreation through rememberSaveable. The privilege grid
 * builds its rows from MembershipCatalog flags and prefixes every value with
 * MembershipDowngradeHint when any reduced-tier flag applies; the mini cell detects that prefix to
 * restyle the value.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.model.VirtualSession

@Composable
fun MembershipScreen(
    selectedTier: Int,
    isLoggedIn: Boolean,
    activeTier: String,
    onBack: () -> Unit,
    onPurchase: (String, String) -> Unit,
    onPolicies: () -> Unit,
    isDark: Boolean = false,
    session: VirtualSession? = null,
    selectedPlan: String? = null
) {
    val context = LocalContext.current
    // A session passed in takes precedence; otherwise the one from VirtualSession.get(context) is
    // used, and only the status card reads it.
    val virtualSession = session ?: VirtualSession.get(context)
    val serverSession = ServerSession.get(context)
    // Every tier comparison below uses this normalized value rather than activeTier itself.
    val safeActive = MembershipCatalog.normalize(activeTier)
    // Starts on the user's own tier when logged in and the catalog lists it, otherwise on 黄金会员.
    // With no keys, later changes to activeTier do not reset it.
    var selected by rememberSaveable {
        mutableStateOf(if (isLoggedIn && MembershipCatalog.tiers.contains(safeActive)) safeActive else "黄金会员")
    }
    // A plan title passed in is canonicalized. Without one, the monthly auto-renew plan is treated
    // as the plan the user holds.
    val initialPlanTitle = selectedPlan?.let(MembershipCatalog::canonicalPlanTitle) ?: "每月(连续包月)"
    // “3个月”方案只对已持有该方案的当前等级会员保留。
    val plans = MembershipCatalog.plans(selected).filter { !(it.title == "3个月" && (!isLoggedIn || selected != safeActive || initialPlanTitle != it.title)) }
    // Keyed on selected, so picking another tier recreates this state at the first plan. On the
    // user's own tier it points at the held plan. indexOfFirst returns -1 when that title was
    // filtered out or is absent, and coerceAtLeast turns that into 0.
    var selectedPlanIndex by rememberSaveable(selected, initialPlanTitle) {
        mutableIntStateOf(if (isLoggedIn && selected == safeActive) plans.indexOfFirst { it.title == initialPlanTitle }.coerceAtLeast(0) else 0)
    }
    var payMethod by rememberSaveable { mutableStateOf("微信支付") }
    var confirmPay by rememberSaveable { mutableStateOf(false) }
    var paymentSheetOpen by rememberSaveable { mutableStateOf(false) }
    // Null when plans is empty or the index no longer fits the list; the label, the button and the
    // sheet all handle that null.
    val selectedPlanObj = plans.getOrNull(selectedPlanIndex)
    // True only when the user already holds exactly this tier and plan, so there is nothing new to
    // buy.
    val canSubscribe = isLoggedIn && selected == safeActive && selectedPlanObj?.title == initialPlanTitle
    // Equal rank counts as allowed, so another plan of the same tier can still be bought; a
    // lower-ranked tier makes this false.
    val canUpgrade = !isLoggedIn || MembershipCatalog.rank(selected) >= MembershipCatalog.rank(safeActive)
    // Logged-in users keep their own tier's backdrop while browsing other tiers; for guests the
    // backdrop follows the selection.
    val backdropTier = if (isLoggedIn) safeActive else selected
    val memberListState = rememberLazyListState()
    // 未登录显示“立即开通”；登录后仅在上调等级时显示“升级为”，不支持降级。
    val primaryButtonEnabled = !canSubscribe && canUpgrade
    // Branch order matters: ownership and downgrade are checked before price, so a held or lower
    // tier always shows the owned-tier text, even without a price. For example, a logged-in 黄金会员
    // viewing 黄金会员 with a different plan has canSubscribe false and equal rank, so it falls
    // through to the 立即购买 price label.
    val actionLabel = when {
        canSubscribe || !canUpgrade -> "你已是尊贵的$safeActive"
        selectedPlanObj?.price == null -> "该方案暂不可购买"
        isLoggedIn && MembershipCatalog.rank(selected) > MembershipCatalog.rank(safeActive) -> "升级为${selected}"
        !isLoggedIn -> "¥${selectedPlanObj.price}   立即开通"
        else -> "¥${selectedPlanObj.price}   立即购买"
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        MembershipPageBackdrop(backdropTier)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .blur(if (paymentSheetOpen) 10.dp else 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LazyColumn(
                state = memberListState,
                modifier = Modifier
                    .weight(1f)
                    .membershipContentGlow(backdropTier, isLoggedIn, memberListState)
                    .testTag("membership-list"),
                contentPadding = PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                item {
                    MembershipTierSelectorCard(safeActive, selected, "所选档位 $selected", onBack = onBack) {
                        // Clearing confirmPay makes the user tick the agreement again after
                        // changing tier; the plan index resets through its rememberSaveable key.
                        selected = it
                        confirmPay = false
                    }
                }
                item { MembershipTierHeroCard(backdropTier, selected) }
                // Receives the numeric selectedTier parameter, not the tier name chosen on this
                // screen.
                item { MembershipLocalDemoStatusCard(isLoggedIn, safeActive, selectedTier, virtualSession, serverSession) }
                item {
                    MembershipStaticBenefitsAndPlansCard(
                        plans = plans,
                        selectedPlanIndex = selectedPlanIndex,
                        selectedPlan = selectedPlanObj,
                        onSelectPlan = {
                            selectedPlanIndex = it
                            confirmPay = false
                        },
                    )
                }
                item { MembershipTierPrivilegeCard(selected) }
                item {
                    MembershipPrivilegeLibraryCard(selected, if (isLoggedIn) "当前 $safeActive · 等级权益库" else "未登录展示档 · 等级权益库")
                }
                item {
                    MembershipServiceGuaranteeCard()
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF08080C))
                    .padding(12.dp)
            ) {
                // Also disabled when the chosen plan has no price, which matches the 该方案暂不可购买
                // label.
                MembershipPurchaseButton(
                    actionLabel,
                    Modifier.testTag("membership-purchase"),
                    primaryButtonEnabled && selectedPlanObj?.price != null
                ) {
                    paymentSheetOpen = true
                }
            }
        }
    }

    // The sheet is drawn after the Box, so it sits on top of the blurred page.
    if (paymentSheetOpen) {
        MembershipPaymentSheet(
            payMethod,
            { payMethod = it },
            confirmPay,
            { confirmPay = it },
            "¥${selectedPlanObj?.price.orEmpty()}   立即购买",
            {
                // Closes the sheet before reporting the purchase; a missing plan is passed as an
                // empty title.
                paymentSheetOpen = false
                onPurchase(selected, selectedPlanObj?.title ?: "")
            },
            { paymentSheetOpen = false },
            agreement = "已阅读《付费服务协议》；本地演示不扣费、不自动续费。",
            onPolicies = onPolicies,
        )
    }
}

@Composable
private fun MembershipTierPrivilegeCard(selectedTier: String) {
    // The card background switches on isMembershipDark(), the same check the cells use for their
    // icon and text colors.
    Box(
        modifier = Modifier
            .testTag("membership-privileges")
            .fillMaxWidth()
            .clip(MembershipRedesignCardShape)
            .background(if (isMembershipDark()) Color(0xFF1E1E1E) else Color.White.copy(alpha = 0.82f))
            .padding(horizontal = 8.dp, vertical = MembershipRedesignCardGap),
        contentAlignment = Alignment.TopStart,
    ) {
        MembershipTierPrivilegeGrid(selectedTier)
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * One grid cell: an emoji icon, a label, and the value text that the cell styles by its prefix and
 * content.
 */
private data class MembershipPrivilegeSpec(
    val icon: String,
    val title: String,
    val value: String,
)

@Composable
private fun MembershipTierPrivilegeGrid(selectedTier: String) {
    /**
     * Lays the privileges out two per row, so six entries give three full rows. An odd last row
     * gets a weighted spacer so its lone cell keeps half the width instead of stretching.
     */
    membershipPrivilegeRows(selectedTier)
        .chunked(2)
        .forEachIndexed { rowIndex, rowItems ->
            if (rowIndex > 0) Spacer(modifier = Modifier.height(7.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                rowItems.forEachIndexed { itemIndex, privilege ->
                    if (itemIndex > 0) Spacer(modifier = Modifier.width(8.dp))
                    MembershipPrivilegeMiniCell(privilege = privilege, modifier = Modifier.weight(1f))
                }
                if (rowItems.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
}

private fun membershipPrivilegeRows(selectedTier: String): List<MembershipPrivilegeSpec> {
    // Values depend on whether the tier is 免费会员 and on the catalog's video-options and content-ads
    // flags. lost() prefixes a value with the lost-privilege wording when its flag is set.
    val isFreeTier = selectedTier == "免费会员"
    val videoOff = MembershipCatalog.isVideoOptionsDisabled(selectedTier)
    val adsOff = MembershipCatalog.isContentAdsSkipped(selectedTier)
    val downgradeHint = MembershipDowngradeHint
    fun lost(dropped: Boolean, base: String) = if (dropped) "等级下降：已失去$base" else base

    return listOf(
        MembershipPrivilegeSpec("📚", "同时追更收藏", if (isFreeTier) "3部漫画" else "无限漫画"),
        MembershipPrivilegeSpec("🔥", "追更更新推送", if (isFreeTier) "未开通" else "已开通"),
        MembershipPrivilegeSpec("🆕", "新作发现", if (isFreeTier) "体验推荐" else "会员新作优先"),
        MembershipPrivilegeSpec("💾", "下载量", lost(isFreeTier, "不支持")),
        MembershipPrivilegeSpec("🎬", "视频极速播放", when {
            // The first matching condition wins, so the free tier shows the ad text even if video
            // options are also disabled.
            isFreeTier -> "最多有广告"
            videoOff -> "最多不显示倍速"
            else -> "最多有2.0倍"
        }),
        MembershipPrivilegeSpec("💸", "浏览漫画广告", lost(adsOff, "不免广告")),
    ).mapIndexed { index, spec ->
        val canDowngrade = isFreeTier || adsOff || videoOff
        if (canDowngrade && !spec.value.startsWith(downgradeHint)) spec.copy(value = downgradeHint + spec.value) else spec
    }
}

@Composable
private fun MembershipPrivilegeMiniCell(privilege: MembershipPrivilegeSpec, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isMembershipDark()) Color(0xFF11100E) else Color(0xFFFFF6E2)),
            contentAlignment = Alignment.Center,
        ) {
            Text(privilege.icon, fontSize = 17.sp)
        }
        Spacer(modifier = Modifier.width(7.dp))
        Column(modifier = Modifier.weight(1f).padding(vertical = 2.dp)) {
            Text(
                text = privilege.title,
                fontSize = 10.sp,
                color = MembershipCardSubtle,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.height(4.dp))
            val dark = isMembershipDark()
            // Values carrying the downgrade hint get the strip modifier and their own color.
            // Otherwise, text containing 未开 or 最多 is highlighted in MembershipOrange, and the rest
            // uses the plain color for the current theme.
            Text(
                text = privilege.value,
                modifier = if (privilege.value.startsWith(MembershipDowngradeHint)) privilege.value.asMembershipDowngradeHintStripCard() else Modifier,
                fontSize = 12.sp,
                color = if (privilege.value.startsWith(MembershipDowngradeHint)) {
                    if (dark) Color(0xFFFFD8C9) else Color(0xFF8C3E22)
                } else if (privilege.value.contains("未开") || privilege.value.contains("最多")) {
                    MembershipOrange
                } else {
                    if (dark) Color.White.copy(alpha = 0.82f) else Color(0xFF664700)
                },
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
        }
    }
}
