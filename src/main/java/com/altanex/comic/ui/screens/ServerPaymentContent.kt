/*
 * Renders the payment screen for both membership purchase and credit top-up, working everything
 * out from one ServerPaymentEntryState. Plan, provider, agreement and membership values are
 * derived first from the server snapshot, the profile and any pending original order. Flags on the
 * state are then checked in a fixed order. Subscription management, credit records and a policy
 * section each take over the whole screen and return early. Otherwise the screen shows the order
 * list, a login prompt, or the plan list with its purchase bar and two payment overlays. Callbacks
 * write flags and ids back into entry, or run work through entry.action and entry.scope, so the
 * next recomposition shows the new state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.media.BrandExportEntitlement
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * signSdk is only passed on, to the subscription manager and the subscription overlay.
 * onCreditDetails may be null and is handed to the credit header item as it is.
 */
@Composable
fun ServerPaymentContent(
    entry: ServerPaymentEntryState,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onCreditDetails: (() -> Unit)?,
    signSdk: suspend (String) -> String,
) {
    val hasPending = entry.hasPending
    val pendingInFlight = entry.pendingCloseInProgress
    val pendingOrder = entry.originalOrder
    val snapshot = entry.content.snapshot
    val initialCredits = entry.initialCredits
    val backdropTier = entry.content.selectedTier
    val plans = snapshot?.plans.orEmpty()
    // A plan without amount_cents reads as 0 and is dropped, as is any plan whose enabled flag is
    // missing or false.
    val enabledPlans = plans.filter { it.optBoolean("enabled") && it.optLong("amount_cents") > 0L }
    // Credits mode keeps only plans whose raw tier is FREE. Membership mode keeps plans whose
    // normalized tier equals the browsed tier, but never a raw FREE plan, even if its normalized
    // tier would match.
    val shownPlans = enabledPlans.filter { if (initialCredits) it.optString("tier") == "FREE" else MembershipCatalog.normalize(it.optString("tier")) == backdropTier && it.optString("tier") != "FREE" }
    // Choices in selectedPlans are stored per key, so the credit list and each membership tier
    // each remember their own selected plan.
    val selectionKey = if (initialCredits) "FREE" else backdropTier
    // With no stored choice for this key, the pending order's planId is used. Without either, the
    // id is empty.
    val selectedPlanId = entry.content.selectedPlans[selectionKey] ?: pendingOrder?.optString("planId").orEmpty()
    val selectedPlan = membershipSelectedPlan(shownPlans, selectedPlanId)
    // selectedPlanRef is empty when no plan resolves. It is what plan items compare against to
    // mark the selection, and what prepareSubscription receives.
    val selectedPlanRef = selectedPlan?.optString("id").orEmpty()
    val caps = snapshot?.capabilities
    val hasCapabilities = caps != null
    // Holds display names only for capabilities that report true. The set stays empty when the
    // snapshot or its capabilities are missing.
    val providerFlags = mutableSetOf<String>()
    caps?.let {
        if (it.optBoolean("wechatPay")) providerFlags += "微信支付"
        if (it.optBoolean("alipay")) providerFlags += "支付宝支付"
    }
    // A pending order's provider takes precedence over the preferred one. If that order has no
    // provider field, optString yields an empty provider rather than falling back to the
    // preference.
    val provider = pendingOrder?.optString("provider") ?: membershipSelectedProvider(entry.content.preferredProvider, providerFlags)
    // The key joins the selected plan's full JSON text and the provider with a NUL separator.
    // Consent therefore lapses when the plan, any field of it, or the provider changes.
    val agreementKey = (selectedPlan?.toString().orEmpty()) + "\u0000" + provider
    // With a pending order the stored key is not compared, so an earlier agreement stays valid
    // while the original order is being checked.
    val agreementSigned = entry.agreed && (hasPending || entry.agreedSnapshot == agreementKey)
    // Any provider other than WECHAT or ALIPAY, including an empty one, gets an empty display
    // name.
    val providerName = when (provider) { "WECHAT" -> "微信支付"; "ALIPAY" -> "支付宝支付"; else -> "" }
    val profile = entry.server.profile
    val currentTier = MembershipCatalog.normalize(profile?.optString("tier").orEmpty())
    val phoneBound = profile?.optBoolean("phone_verified") == true
    val profileTier = profile?.optString("tier").orEmpty()
    // Membership counts as active only through BrandExportEntitlement.active, which receives phone
    // verification, the raw tier and the expiry string.
    val memberActive = BrandExportEntitlement.active(phoneBound, profileTier, profile?.optString("membership_expires_at").orEmpty())
    // A plan choice counts only when the management owner is the current account, so a choice
    // started under another account does not reopen purchase here.
    val choosingOwnPlan = entry.choosingMembershipPlan && entry.managementOwner == entry.accountKey
    val showPurchase = membershipShowsPurchase(memberActive, choosingOwnPlan, hasPending, initialCredits)
    // Active members see their own tier in the backdrop and glow; everyone else sees the tier
    // being browsed.
    val backdropMemberTier = if (memberActive) currentTier else backdropTier
    // Credits and membership keep separate scroll states, so switching between them preserves each
    // list's position.
    val scrollState = if (initialCredits) entry.content.creditsScroll else entry.content.membershipScroll
    val subscriptionManagementVisible = entry.showSubscriptions && entry.server.loggedIn
    // Only the top inset is applied here. The main layout adds imePadding separately for the
    // keyboard.
    val insets = WindowInsets.safeDrawing.only(WindowInsetsSides.Top)
    // The full-screen sub-pages are checked before anything else. A non-blank policySection alone
    // is enough to open the policies page.
    if (subscriptionManagementVisible || entry.showCreditDetails || entry.policySection.isNotBlank()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(insets),
            contentAlignment = Alignment.TopStart,
        ) {
            // The first true branch wins. If several flags are set, only the subscriptions page
            // shows, and the other flags stay set until it closes.
            when {
                subscriptionManagementVisible -> {
                    val subscription = entry.subscriptions
                    // The flag is cleared before cleanup runs, so the next recomposition leaves
                    // the subscriptions page.
                    val onSubscriptionsBack: () -> Unit = {
                        entry.showSubscriptions = false
                        entry.action { cleanup() }
                    }
                    // The server profile is refreshed before the account is verified.
                    val onSubscriptionsRefresh: suspend () -> Unit = {
                        entry.server.refresh()
                        entry.verifyAccount()
                    }
                    ServerSubscriptionsManager(subscription, onSubscriptionsBack, onSubscriptionsRefresh, signSdk, entry.message)
                }
                entry.showCreditDetails -> {
                    val onCreditRecordsBack: () -> Unit = {
                        entry.showCreditDetails = false
                        entry.action { cleanup() }
                    }
                    ServerRecordsScreen("credits", onCreditRecordsBack, onLogin)
                }
                else -> {
                    val onPolicyClose: () -> Unit = { entry.policySection = "" }
                    ServerPoliciesScreen(onPolicyClose, entry.policySection)
                }
            }
        }
        // Returning here skips the backdrop, the plan lists and the payment overlays entirely.
        return
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The tier backdrop is drawn under the content only on the membership page, and not while
        // the order list is open.
        if (!entry.showOrders && !initialCredits) MembershipPageBackdrop(backdropMemberTier)
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(insets)
                .imePadding(),
        ) {
            // The purchase bar is capped at 52% of the height and the membership plan list at 39%.
            // For example, with a maxHeight of 800dp these are 416dp and 312dp.
            val screenTopHeight = maxHeight * 0.52f
            val paymentBodyHeight = maxHeight * 0.39f
            if (entry.freshForEntry && !entry.loading) {
                // This zero-size tagged box exists only once fresh data has arrived and loading
                // has stopped, giving tests a readiness marker without affecting layout.
                Box(modifier = Modifier.size(0.dp).testTag("server-membership-ready"))
            }
            // The page is blurred while a payment sheet or subscription quote is open.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .blur(if (!entry.showPayment && entry.subscriptionQuote == null) 0.dp else 10.dp),
            ) {
                // The order list also requires login. If showOrders is set while logged out, the
                // login prompt shows instead.
                if (entry.showOrders && entry.server.loggedIn) {
                    val orderAccountKey = entry.accountKey
                    val orderPager = entry.orderPager
                    val orderBusy = entry.busy
                    val lookupValue = entry.lookupId
                    val orderLookup = entry.lookupRecord
                    val orderMessage = entry.message
                    val onOrdersBack: () -> Unit = {
                        entry.showOrders = false
                        entry.action { cleanup() }
                    }
                    // Lookup ids are cut to 36 characters. The previous lookup result is cleared
                    // so it is never shown next to a different id.
                    val onOrderLookupValue: (String) -> Unit = {
                        entry.lookupId = it.take(36)
                        entry.lookupRecord = null
                    }
                    val onOrderLookup: () -> Unit = { entry.action { lookup() } }
                    val onOrdersRefresh: () -> Unit = { entry.action { refresh() } }
                    // Verifies the account, then replaces the pager row with the same id.
                    // getString throws if the order has no id. A page refresh after payment
                    // happens only when finishOriginal reports that this order closed the original
                    // and the status is PAID.
                    val onOrderChanged: (JSONObject, Boolean) -> Unit = { order, showInLookup ->
                        entry.verifyAccount()
                        if (showInLookup) {
                            entry.lookupRecord = order
                        }
                        entry.orderPager.updateRow(order.getString("id")) { order }
                        val finishedOriginal = entry.finishOriginal(order)
                        if (finishedOriginal && order.optString("status") == "PAID") {
                            entry.refreshAfterPaid()
                        }
                    }
                    val onOpenSubscriptions: () -> Unit = {
                        entry.message = ""
                        entry.showSubscriptions = true
                    }
                    // Renewal management is offered when any enabled plan is auto-renewing, or
                    // when subscription records or a pending body already exist.
                    val canManageAutomaticRenewals = enabledPlans.any { plan -> serverPlanPresentation(plan).autoRenew } ||
                        !entry.subscriptions.records.isEmpty() || entry.subscriptions.pendingBody != null
                    ServerOrdersContent(orderAccountKey, orderPager, orderBusy, lookupValue, orderLookup, orderMessage, onOrdersBack, onOrderLookupValue, onOrderLookup, onOrdersRefresh, onOrderChanged, modifier = Modifier.weight(1f), onClose = onOpenSubscriptions, showClose = canManageAutomaticRenewals)
                } else if (!entry.server.loggedIn) {
                    DetailTopBar(if (initialCredits) "算力值充值" else "会员中心", onBack)
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("请先使用短信或本机号码登录", color = MutedWhite)
                        ProActionButton("去登录", onLogin)
                    }
                } else {
                    // The profile is read again here; active is derived the same way as
                    // memberActive above.
                    val profile = entry.server.profile
                    val phoneBound = profile?.optBoolean("phone_verified") == true
                    val active = BrandExportEntitlement.active(
                        phoneBound,
                        profile?.optString("tier").orEmpty(),
                        profile?.optString("membership_expires_at").orEmpty(),
                    )
                    val entitlement = selectedPlan
                    val presentation = serverPlanPresentation(entitlement)
                    val autoRenewPlan = presentation.autoRenew
                    // An empty or unknown provider always yields false, so a one-time purchase
                    // needs a capability flag that matches the chosen provider.
                    val providerAllows = when (provider) {
                        "WECHAT" -> caps?.optBoolean("wechatPay") == true
                        "ALIPAY" -> caps?.optBoolean("alipay") == true
                        else -> false
                    }
                    // A one-time purchase needs a non-renewing plan, fresh data, enabled and
                    // real_enabled flags, a positive price, a plan that is not display-only, and
                    // an allowed provider. Loading is checked later, in primaryEnabled.
                    val oneTimeAvailable = !autoRenewPlan && entry.freshForEntry && entitlement != null &&
                        entitlement.optBoolean("enabled") && entitlement.optBoolean("real_enabled") &&
                        entitlement.optLong("amount_cents") > 0L && !presentation.displayOnly &&
                        providerAllows
                    // When blocked, the button opens renewal management instead of starting a new
                    // subscription.
                    val subscriptionBlocked = entry.subscriptions.pendingBody != null || entry.subscriptions.hasBlockingRecord
                    val subscriptionAvailable = autoRenewPlan && entry.freshForEntry && !entry.loading &&
                        entitlement != null && entitlement.optBoolean("enabled") && entitlement.optBoolean("real_enabled") &&
                        !presentation.displayOnly && entry.subscriptions.available(selectedPlanRef)
                    // The button is never enabled while busy, without a verified phone, or when
                    // restoring the original order did not succeed. Since && binds before ||, the
                    // last alternative reads as autoRenewPlan && (blocked || available).
                    val primaryEnabled = !entry.busy && phoneBound && entry.restored.isSuccess &&
                        (hasPending || (!entry.loading && oneTimeAvailable) || autoRenewPlan &&
                            (subscriptionBlocked || subscriptionAvailable))
                    // The first matching case sets the label. For example, busy overrides a
                    // pending order, and an in-flight close is checked before a plain pending
                    // order.
                    val primaryLabel = if (entry.busy) {
                        "处理中…"
                    } else if (pendingInFlight) {
                        "查看原订单"
                    } else if (hasPending) {
                        "核对并继续原订单"
                    } else if (autoRenewPlan && subscriptionBlocked) {
                        "管理自动续费"
                    } else if (!entry.freshForEntry) {
                        if (entry.loading) "正在确认方案…" else "方案待确认"
                    } else if (presentation.displayOnly) {
                        "暂未开放购买"
                    } else if (autoRenewPlan && !entry.subscriptions.catalogReady && entry.subscriptions.options == null) {
                        "自动续费方案待确认"
                    } else if (subscriptionAvailable) {
                        "¥${serverPlanPrice(entitlement!!)}   立即开通"
                    } else if (oneTimeAvailable) {
                        val price = serverPlanPrice(entitlement!!)
                        if (initialCredits) "立即购买¥$price" else "¥$price   立即购买"
                    } else {
                        "暂未开放购买"
                    }
                    // The text is chosen by priority: pending order, then auto-renew, then single
                    // purchase. It appears next to the credit agreement and is also passed to the
                    // payment sheet.
                    val renewalDisclosure = when {
                        hasPending -> "原订单金额及权益以订单详情为准；本次仅核对原订单。"
                        autoRenewPlan -> "连续包月需单独确认签约金额、周期和自动续费授权。"
                        else -> "已确认当前方案价格及权益；单次购买，不自动续费。"
                    }
                    val targetCount = 4
                    // A card is at least 92dp wide, or wide enough for four 18sp glyphs plus 20dp.
                    // At font scale 1 that is 4×18+20 = 92dp; at 1.3 it is 4×23.4+20 = 113.6dp.
                    val cardWidth = maxOf(92.dp, with(LocalDensity.current) { 18.sp.toDp() } * targetCount + 20.dp)
                    // As many cards per row as fit the width, between one and six.
                    val columns = (((this@BoxWithConstraints.maxWidth - 24.dp + 12.dp) / (cardWidth + 12.dp)).toInt()).coerceIn(1, 6)
                    // The rows are rebuilt only when the shown plans or the column count change.
                    val planRows = remember(shownPlans, columns) { shownPlans.chunked(columns) }
                    // The notes are placed either in the main list or at the end of the membership
                    // plan list. The two conditions are complementary, so the notes appear exactly
                    // once.
                    val purchaseNotes: @Composable () -> Unit = {
                        purchaseNotesContent(initialCredits, showPurchase, snapshot, entitlement, presentation, entry, hasCapabilities, providerFlags, phoneBound, onLogin)
                    }
                    // The bottom padding drops to 0 when the separate membership plan list follows
                    // directly below.
                    LazyColumn(
                        state = scrollState,
                        modifier = Modifier.weight(1f).membershipContentGlow(backdropMemberTier, memberActive && !initialCredits, scrollState).testTag("server-membership-list"),
                        contentPadding = PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = if (!initialCredits && showPurchase) 0.dp else 20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        if (initialCredits) {
                            item { creditsHeaderItem(onBack, onCreditDetails, entry) }
                            item { creditsSummaryItem(profile) }
                            item { CreditPlanHeader() }
                            // A missing snapshot shows a placeholder; a loaded snapshot with no
                            // matching plans shows an empty message. In both cases planRows adds
                            // no rows.
                            if (snapshot == null) {
                                item { CreditPlanPlaceholder() }
                            } else if (shownPlans.isEmpty()) {
                                item { CreditPlanEmpty() }
                            }
                            items(planRows.size) { index ->
                                planRowItem(planRows[index], columns, selectedPlanRef, entry, selectionKey)
                            }
                            if (presentation.creditValidityDays == 730) {
                                item { CreditValidityNotice() }
                            }
                            item { CreditNonTransferableNotice() }
                            // In credits mode the purchase bar item and notice sit inside the
                            // scrolling list, after the plan rows.
                            item { purchaseBarItem(entry, hasPending, providerName, providerFlags, hasCapabilities) }
                            item { noticeItem(entry) }
                        } else {
                            item { membershipHeaderItem(onBack, entry, active, profile, currentTier) }
                            item { membershipStatusItem(active, initialCredits, backdropTier, entry, showPurchase) }
                            item { membershipPlansItem(snapshot, entitlement, backdropMemberTier) }
                        }
                        // This complements the condition on the plan list below, which holds the
                        // notes in the other case.
                        if (initialCredits || !showPurchase) {
                            item { purchaseNotes() }
                        }
                    }
                    // The membership plan list gets its own scroll state and height cap, so it
                    // stays visible above the purchase bar while the page above scrolls.
                    if (!initialCredits && showPurchase) {
                        LazyColumn(
                            state = entry.content.membershipPlansScroll,
                            modifier = Modifier.fillMaxWidth().heightIn(max = paymentBodyHeight).testTag("server-membership-plans"),
                            contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            if (snapshot == null) {
                                item { MembershipPlansPlaceholder() }
                            } else if (shownPlans.isEmpty()) {
                                item { membershipPlansEmptyItem(backdropTier) }
                            }
                            items(shownPlans) { plan ->
                                membershipPlanItem(plan, shownPlans, selectedPlanRef, entry, selectionKey)
                            }
                            item { purchaseNotes() }
                        }
                    }
                    // The bar is capped at screenTopHeight. Its notes column scrolls inside that
                    // limit, so the button stays reachable.
                    if (showPurchase) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = screenTopHeight)
                                .background(InkBlack)
                                .padding(12.dp)
                                .testTag("server-membership-purchase-bar"),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Notes are hidden only when all of these hold: the restore did not
                            // fail; there is either no pending order and no message, or the
                            // payment sheet is open; there is no refresh error; and the page is
                            // not credits without a pending order. Credits without a pending order
                            // therefore always shows notes, where the agreement checkbox lives.
                            val showNotes = !(!entry.restored.isFailure &&
                                ((!hasPending && entry.message.isBlank()) || entry.showPayment) &&
                                entry.refreshError.isBlank() && (!initialCredits || hasPending))
                            if (showNotes) {
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .weight(1f, fill = false)
                                        .verticalScroll(rememberScrollState())
                                        .testTag("server-membership-purchase-notes"),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // A failed restore replaces the pending-status block. A
                                    // message or refresh error can still appear below it.
                                    if (entry.restored.isFailure) {
                                        Text("原订单记录暂不可读取，本次未提交。请保留应用数据并联系管理员核对。", color = Coral, fontSize = 11.sp)
                                    } else if (hasPending && !entry.showPayment) {
                                        Column(Modifier.testTag("server-membership-pending-status"), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                            Text(if (pendingInFlight) "订单关闭处理中" else "原订单待确认", color = PaperWhite, fontSize = 12.sp)
                                            Text(
                                                if (pendingInFlight) "可先浏览其他套餐，原订单确认关闭后即可购买。" else "可以浏览其他套餐；请先核对原订单，确认结果后再购买。",
                                                color = MutedWhite,
                                                fontSize = 11.sp,
                                            )
                                        }
                                    }
                                    // Messages are hidden while the payment sheet is open.
                                    if (entry.message.isNotBlank() && !entry.showPayment) {
                                        Text(entry.message, color = Coral, fontSize = 11.sp)
                                    }
                                    if (entry.refreshError.isNotBlank()) {
                                        Row(
                                            Modifier.fillMaxWidth().testTag("server-membership-refresh-error"),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Text(
                                                if (snapshot == null) "方案暂未确认，请重试。" else "方案暂未更新，已保留上次展示；重新确认后可购买。",
                                                modifier = Modifier.weight(1f),
                                                color = MutedWhite,
                                                fontSize = 11.sp,
                                            )
                                            // Retry is disabled while busy or loading, which
                                            // avoids starting a retry over running work.
                                            TextButton(
                                                onClick = { entry.scope.launch { entry.retry() } },
                                                modifier = Modifier.testTag("server-membership-refresh-retry"),
                                                enabled = !entry.busy && !entry.loading,
                                            ) { Text("重试") }
                                        }
                                    }
                                    // The agreement checkbox appears only for credits without a
                                    // pending order.
                                    if (initialCredits && !hasPending) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            LanhuChoiceIndicator(
                                                agreementSigned,
                                                { checked ->
                                                    if (!entry.busy && !hasPending) {
                                                        entry.agreed = checked
                                                        entry.agreedSnapshot = if (!checked) "" else agreementKey
                                                    }
                                                },
                                                Modifier.size(24.dp).testTag("server-credit-agreement"),
                                            )
                                            Text(renewalDisclosure, color = MutedWhite, fontSize = 11.sp, lineHeight = 16.5.sp)
                                        }
                                    }
                                }
                            }
                            // In credits mode the button also needs a valid agreement or a pending
                            // order. Membership purchase does not check agreement here.
                            MembershipPurchaseButton(
                                primaryLabel,
                                Modifier.testTag("server-membership-purchase"),
                                primaryEnabled && (!initialCredits || agreementSigned || hasPending),
                            ) {
                                // With an in-flight close and a known pending id, the button opens
                                // the order list prefilled with that order and runs the lookup. A
                                // renewing plan without a pending order goes to management when
                                // blocked, or to prepareSubscription otherwise. Every other case
                                // opens the ordinary payment sheet, which also blurs the page.
                                if (pendingInFlight && entry.pendingId.isNotBlank()) {
                                    entry.lookupId = entry.pendingId
                                    entry.lookupRecord = entry.pendingRecord
                                    entry.showOrders = true
                                    entry.action { lookup() }
                                } else if (!hasPending && presentation.autoRenew) {
                                    if (subscriptionBlocked) {
                                        entry.message = ""
                                        entry.showSubscriptions = true
                                    } else {
                                        entry.action { prepareSubscription(subscriptionAvailable, selectedPlanRef) }
                                    }
                                } else {
                                    entry.showPayment = true
                                }
                            }
                        }
                    }
                    // Both overlays receive the values derived above, so the sheet uses the same
                    // plan, provider, agreement key, label and enablement as the purchase bar.
                    ServerSubscriptionPurchaseOverlay(entry, signSdk, hasPending)
                    ServerOrdinaryPaymentOverlay(entry, ServerPaymentSheetOffer(snapshot, entitlement, selectedPlanRef, provider, agreementSigned, agreementKey, primaryLabel, primaryEnabled, providerName, providerFlags, hasCapabilities, renewalDisclosure, oneTimeAvailable, hasPending))
                }
            }
        }
    }
}
