/*
 * Builds the shared Jetpack Compose pieces of the membership screens: a tier-dependent backdrop
 * and accent color, a glow drawn behind a lazy list, a credit headline, feature rows, selectable
 * plan cards, a gradient purchase button, a top bar and a payment bottom sheet. Every
 * tier-dependent piece normalizes the tier through MembershipCatalog and compares it with one
 * fixed tier string, which picks the platinum resources; every other value picks the gold ones.
 * The payment sheet combines DarkSheetSystemBars, membershipSheetRim and MembershipPurchaseButton.
 * Callers own all state, and these functions only render it and report taps through callbacks.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.altanex.comic.R
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

/**
 * MembershipTopBar uses this for the bar's minimum height and for the square back-button target,
 * so the back tap area matches the bar height.
 */
private val membershipNavigationHeight = 44.dp

/**
 * The purple accent appears only when the normalized tier equals the platinum tier string; any
 * other value, unknown tiers included, gets the gold-like accent.
 */
fun membershipAccent(tier: String): Color =
    if (MembershipCatalog.normalize(tier) == "铂金会员") Color(0xFFA362F5) else Color(0xFFE4C491)

@Composable
fun MembershipPageBackdrop(tier: String, modifier: Modifier = Modifier) {
    // This is the same tier test as membershipAccent, and it picks both the page color and the
    // glow drawable.
    val platinum = MembershipCatalog.normalize(tier) == "铂金会员"
    Box(modifier.fillMaxSize().background(if (platinum) Color(0xFF191933) else Color(0xFF080401))) {
        // FillBounds stretches the glow to full width and a fixed 190.dp height without keeping
        // its aspect ratio; the Box background fills everything below it.
        Image(
            painter = painterResource(
                if (platinum) R.drawable.lanhu_membership_202610_platinum_glow
                else R.drawable.lanhu_membership_202610_gold_glow
            ),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(190.dp),
            contentScale = ContentScale.FillBounds,
        )
    }
}

/**
 * When visible is false, the receiver comes back unchanged and no glow is drawn. Otherwise the
 * glow is anchored to list item 2 and follows it as the list scrolls.
 */
@Composable
fun Modifier.membershipContentGlow(tier: String, visible: Boolean, state: LazyListState): Modifier {
    if (!visible) return this
    val platinum = MembershipCatalog.normalize(tier) == "铂金会员"
    val image = painterResource(
        if (platinum) R.drawable.lanhu_membership_202610_platinum_benefits_glow
        else R.drawable.lanhu_membership_202610_gold_benefits_glow
    )
    // Maps item index to measured size in pixels and survives across frames; it is recreated only
    // when a different LazyListState is passed. Every draw writes entries for the visible items,
    // and no entry is removed, so sizes of items scrolled out of view stay available for the
    // estimate below.
    val itemSizes = remember(state) { mutableMapOf<Int, Int>() }
    // layoutInfo is read inside the draw lambda, so scrolling moves the glow at draw time.
    return drawWithContent {
        val visibleItems = state.layoutInfo.visibleItemsInfo
        visibleItems.forEach { itemSizes[it.index] = it.size }
        // When item 2 is off screen, its top is estimated from the cached sizes of the items in between.
        val benefitRowTop = visibleItems.firstOrNull { it.index == 2 }?.offset?.toFloat()
            ?: visibleItems.firstOrNull()?.let { firstItem ->
                val previous = if (firstItem.index > 2) 2 until firstItem.index else firstItem.index until 2
                // An estimate is made only if every item between index 2 and the first visible
                // item has been measured at some point; otherwise benefitRowTop stays null. For
                // example, say the first visible index is 4 at offset -30, the cached sizes are
                // 200 and 150, and 14.dp is 35 px. The sum is 350 + 2·35 = 420, so the top is -30
                // - 420 = -450. If the first visible index is 0, the items 0 and 1 are summed and
                // added instead.
                if (previous.all(itemSizes::containsKey)) {
                    // The range counts one item per entry, so one 14.dp gap is added for each
                    // summed item.
                    val offset = previous.sumOf { itemSizes.getValue(it) } + 14.dp.toPx() * previous.count()
                    if (firstItem.index > 2) firstItem.offset - offset else firstItem.offset + offset
                } else null
            }
        // A null top means item 2's position is unknown, and the glow is skipped for that frame.
        if (benefitRowTop != null) {
            // This clips to the node's own bounds, so when the estimated top is negative the part
            // of the glow above the top edge is cut off.
            clipRect(top = 0f) {
                // The glow starts 10.5.dp below the estimated top of item 2.
                translate(top = benefitRowTop + 10.5.dp.toPx()) {
                    // The height scales with the width at 1554/1500. A 1000 px wide node, for
                    // example, draws the glow 1036 px tall.
                    with(image) { draw(Size(size.width, size.width * 1554f / 1500f)) }
                }
            }
        }
        // The content is drawn after the glow, so the glow sits behind the list items.
        drawContent()
    }
}

/**
 * The negative column spacing pulls the optional detail line up under the credit row, whose number
 * text has a tall 54.sp line height. The detail line appears only when it is not blank.
 */
@Composable
fun MembershipCreditHeadline(credits: String, suffix: String, detail: String, tier: String) {
    val platinum = MembershipCatalog.normalize(tier) == "铂金会员"
    Column(Modifier.fillMaxWidth().testTag("membership-credit-headline"), verticalArrangement = Arrangement.spacedBy((-4.5).dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            Image(
                painter = painterResource(
                    if (platinum) R.drawable.lanhu_membership_202610_platinum_credit
                    else R.drawable.lanhu_membership_202610_gold_credit
                ),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Text(credits, color = PaperWhite, fontSize = 36.sp, lineHeight = 54.sp, fontWeight = FontWeight.Medium)
            Text(suffix, color = PaperWhite, fontSize = 14.sp, lineHeight = 21.sp)
        }
        if (detail.isNotBlank()) {
            Text(detail, color = Color(0xFFD4D4D4), fontSize = 13.sp, lineHeight = 19.5.sp)
        }
    }
}

@Composable
fun MembershipFeatureRows(
    features: List<MembershipFeature>,
    tier: String,
    testTagPrefix: String = "membership-benefit",
) {
    val platinum = MembershipCatalog.normalize(tier) == "铂金会员"
    // 21.sp is converted to dp with the current density and font scale, so the minimum row height
    // grows with the user's font size and matches the label's 21.sp line height.
    val minimumRowHeight = with(LocalDensity.current) { 21.sp.toDp() }
    Column(
        Modifier.fillMaxWidth().padding(start = 3.dp, bottom = 8.dp).testTag("$testTagPrefix-rows"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Each row's test tag includes its position in the list, so reordering the features
        // changes which tag a feature gets.
        features.forEachIndexed { index, item ->
            Row(
                Modifier.heightIn(min = minimumRowHeight),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // For an unavailable feature, the icon is dimmed to 0.55 alpha, the label gets a
                // fixed suffix and the text turns muted.
                Image(
                    painter = painterResource(if (platinum) item.icon.platinum else item.icon.gold),
                    contentDescription = null,
                    modifier = Modifier.size(11.dp).alpha(if (item.available) 1f else 0.55f),
                )
                Text(
                    text = if (item.available) item.label else "${item.label} · 暂未开放",
                    modifier = Modifier.weight(1f).testTag("$testTagPrefix-$index"),
                    color = if (item.available) PaperWhite else MutedWhite,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                    fontWeight = FontWeight(350),
                )
            }
        }
    }
}

/**
 * This is a radio-style plan card, and the caller owns which card is selected. A selected card
 * shows a 1.dp cyan border and cyan price text; an unselected card shows a thin grey gradient
 * border.
 */
@Composable
fun MembershipWidePlan(
    title: String,
    price: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    badge: String? = null,
    description: String = "",
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // Solid cyan is written as a two-stop gradient of the same color so that both branches give
    // border the Brush it takes.
    val borderBrush = if (selected) Brush.horizontalGradient(listOf(Cyan, Cyan)) else
        Brush.verticalGradient(listOf(Color(0xFF77757B), Color(0xFF34323A), Color(0xFF59575F)))
    // The order matters. clip comes before background so the fill is rounded. selectable comes
    // before padding so the whole card, including its padding, responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp)
            .clip(shape)
            .background(Color.White.copy(alpha = 0.10f))
            .drawWithCache {
                // Two faint gradients light the last 8.dp along the right and bottom edges; both
                // are transparent before their start lines.
                onDrawBehind {
                    val innerShadowWidth = 8.dp.toPx()
                    // endX keeps its default, so the gradient runs from width minus 8.dp out to
                    // the right edge of the rect.
                    drawRect(brush = Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.015f)), startX = size.width - innerShadowWidth))
                    drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.03f)), startY = size.height - innerShadowWidth))
                }
            }
            .border(if (selected) 1.dp else 0.4.dp, borderBrush, shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight with fill false lets a long title shrink and ellipsize to leave room for
                // the badge, without stretching a short title.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = PaperWhite, fontSize = 16.sp,
                    lineHeight = 24.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold,
                )
                if (!badge.isNullOrBlank()) {
                    Text(
                        badge,
                        modifier = Modifier
                            .background(Color(0xFFFF5B0A), RoundedCornerShape(5.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = PaperWhite,
                        fontSize = 11.sp,
                        lineHeight = 16.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            if (description.isNotBlank()) {
                Text(description, color = MutedWhite, fontSize = 10.sp, lineHeight = 15.sp)
            }
        }
        Spacer(Modifier.width(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
            // With a null price, no currency sign is shown and a fixed placeholder takes the price
            // slot. The sign is bottom-aligned and lifted 7.5.dp so it sits low beside the larger
            // price text.
            if (price != null) Text("¥", modifier = Modifier.padding(bottom = 7.5.dp), color = if (selected) Cyan else PaperWhite, fontSize = 14.sp, lineHeight = 21.sp)
            Text(price ?: "待配置", color = if (selected) Cyan else PaperWhite, fontSize = 28.sp, lineHeight = 42.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * This is a pill-shaped button. While disabled, it switches to a flat grey fill with white text
 * and ignores taps.
 */
@Composable
fun MembershipPurchaseButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(40.dp)
    val brush = if (enabled) Brush.horizontalGradient(listOf(Color(0xFFBBA8FF), Color(0xFF79E9D9))) else
        Brush.horizontalGradient(listOf(Color(0xFF4A4A4C), Color(0xFF4A4A4C)))
    // The separator is the first space, and only for text that starts with the currency sign. For
    // example, "¥30 Pay" gives 3, so "¥30" is drawn at 19.sp and " Pay" at 14.sp. Text with the
    // sign but no space gives -1 and is drawn plain.
    val currencySeparator = if (text.startsWith("¥")) text.indexOf(' ') else -1
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .clip(shape)
            .background(brush)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = if (text.startsWith("¥")) 5.5.dp else 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            buildAnnotatedString {
                // A separator of 0 is impossible here because index 0 holds the currency sign, so
                // this check only filters out -1.
                if (currencySeparator > 0) {
                    withStyle(SpanStyle(fontSize = 19.sp)) { append(text.substring(0, currencySeparator)) }
                    append(text.substring(currencySeparator))
                } else {
                    append(text)
                }
            },
            color = if (enabled) InkBlack else PaperWhite,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The sheet opens fully expanded with no drag handle, and it is dismissed through onDismiss,
 * either from the close icon or from the sheet's own dismiss request.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun MembershipPaymentSheet(
    payment: String,
    onPayment: (String) -> Unit,
    agreed: Boolean,
    onAgreement: (Boolean) -> Unit,
    button: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean = true,
    paymentMethods: Set<String>? = null,
    paymentSelectionEnabled: Boolean = true,
    paymentMethodsKnown: Boolean = true,
    agreement: String,
    message: String = "",
    onPolicies: (() -> Unit)? = null,
    onPrivacyPolicy: (() -> Unit)? = null,
    tagPrefix: String = "membership",
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color(0xFF1D1D28),
        dragHandle = null,
    ) {
        // This is called inside the sheet content, so LocalView resolves to the view hosted in the
        // sheet's window, not the screen behind it.
        DarkSheetSystemBars()
        // The rim is drawn before scrolling is applied, so it stays fixed at the sheet's top
        // corners while the content scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .membershipSheetRim()
                .verticalScroll(rememberScrollState())
                .testTag("$tagPrefix-payment-sheet")
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            ) {
                Text("支付方式", modifier = Modifier.align(Alignment.Center), color = PaperWhite, fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium)
                IconButton(onDismiss, Modifier.align(Alignment.CenterEnd)) { Icon(Icons.Default.Close, "关闭", tint = PaperWhite) }
            }
            Column(
                modifier = Modifier.padding(horizontal = 12.dp).padding(top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("支付方式", color = Color(0xFF9C9E9D), fontSize = 14.sp, lineHeight = 21.sp)
                PaymentSelector(
                    payment,
                    paymentMethods,
                    13.sp,
                    Color(0xFF34343E),
                    paymentSelectionEnabled,
                    paymentMethodsKnown,
                    onPayment
                )
                Spacer(Modifier.height(4.dp))
                // A non-blank message shows in coral above the agreement row. An empty message
                // takes no space.
                if (message.isNotBlank()) {
                    Text(message, color = Coral, fontSize = 11.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The agreement toggle receives the same enabled flag as the confirm button.
                    LanhuChoiceIndicator(agreed, onAgreement, Modifier.size(20.dp).testTag("$tagPrefix-agreement"), enabled)
                    // Without onPolicies, only the agreement text is shown. With it, policy links
                    // wrap in a FlowRow above smaller agreement text, and onPrivacyPolicy may
                    // still be null.
                    if (onPolicies == null) {
                        Text(agreement, modifier = Modifier.weight(1f), color = Color(0xFF9C9E9D), fontSize = 13.sp, lineHeight = 19.5.sp, fontWeight = FontWeight(350))
                    } else {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                AgreementLinks(onPolicies, onPrivacyPolicy ?: onPolicies)
                            }
                            Text(agreement, color = MutedWhite, fontSize = 10.sp, lineHeight = 15.sp)
                        }
                    }
                }
                // Confirm is enabled only when the caller allows it and the agreement is checked.
                MembershipPurchaseButton(button, enabled = enabled && agreed, onClick = onConfirm, modifier = Modifier.testTag("$tagPrefix-payment-confirm"))
                Spacer(Modifier.height(2.dp))
            }
        }
    }
}

/**
 * When the current view's parent is not a DialogWindowProvider, nothing changes. SideEffect runs
 * after every successful composition, so the light status-bar and navigation-bar icon style is
 * applied again on each recomposition.
 */
@Composable
fun DarkSheetSystemBars() {
    val view = LocalView.current
    SideEffect {
        val sheetWindow = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(sheetWindow, view)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }
}

@Composable
fun MembershipTopBar(
    onBack: () -> Unit,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    showBottomGap: Boolean = true,
) {
    // showBottomGap adds 5.5.dp below the bar; without it the bar is exactly its content height.
    Box(Modifier.fillMaxWidth().testTag("membership-topbar").padding(bottom = if (showBottomGap) 5.5.dp else 0.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = membershipNavigationHeight),
            contentAlignment = Alignment.Center,
        ) {
            // The 64.dp horizontal padding keeps the centered title clear of the 44.dp back target
            // and the optional action.
            Text(
                "会员中心",
                modifier = Modifier.padding(horizontal = 64.dp),
                color = PaperWhite,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.Normal,
            )
            // The full 44.dp square is tappable, while the 12.dp icon sits at its start edge.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .size(membershipNavigationHeight)
                    .clickable(role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.CenterStart,
            ) {
                Icon(Icons.Outlined.ArrowBackIosNew, "返回", tint = PaperWhite, modifier = Modifier.size(12.dp))
            }
            // With a null label, no action button is drawn and onAction is never called.
            if (actionLabel != null) {
                TextButton(onAction, Modifier.align(Alignment.CenterEnd), contentPadding = PaddingValues(horizontal = 4.dp)) {
                    Text(actionLabel, color = Cyan, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * This draws over the content. Clipping to the top 20.dp leaves only the upper arc of a
 * rounded-rect outline, which fades from grey to transparent over those 20.dp. The stroke is inset
 * by half its width so the whole line stays inside the bounds.
 */
fun Modifier.membershipSheetRim(): Modifier = drawWithContent {
    drawContent()
    val radius = 20.dp.toPx()
    clipRect(bottom = radius) {
        val stroke = 1.dp.toPx()
        drawRoundRect(
            Brush.verticalGradient(listOf(Color(0xFF666666), Color.Transparent), endY = 20.dp.toPx()),
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(20.dp.toPx()),
            style = Stroke(stroke),
        )
    }
}
