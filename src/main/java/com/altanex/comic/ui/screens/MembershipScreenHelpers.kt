/*
 * Helpers for a membership screen. Thin accessors read and write the Compose state objects that
 * hold the selected tier, duration, plan index and sheet and dialog flags. The helpers then use
 * those values to seed the plan selection, emit the screen's list items, confirm a purchase and
 * format the expiry date. The rest of the file picks card colours and draws a gradient card
 * surface with sheen bands, squashed glows and a 1dp border.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.model.SubscriptionPlan
import com.altanex.comic.model.VirtualSession
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

private fun selectedTier(state: MutableState<String>): String {
    return state.value
}

/**
 * The starting index is 0 unless membership is active and the stored tier equals this tier.
 * Otherwise it looks up the plan whose title matches. For titles [A, B, C] and title "B" it yields
 * 1; for "Z" indexOfFirst returns -1, which coerceAtLeast turns into 0.
 */
private fun initialPlanIndex(
    isActive: Boolean,
    tier: String,
    plans: List<SubscriptionPlan>,
    tierState: MutableState<String>,
    title: String,
): MutableIntState = mutableIntStateOf(
    if (!isActive || selectedTier(tierState) != tier) 0
    else plans.indexOfFirst { it.title == title }.coerceAtLeast(0),
)

private fun planIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun selectedDuration(state: MutableState<String>): String {
    return state.value
}

private fun showSheet(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowSheet(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun showDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowDialog(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Does nothing when plan is null. Otherwise it hides the dialog before calling onConfirm. The
 * label joins tier, plan title and duration with " · ", and the price falls back to "0" when it is
 * null.
 */
private fun confirmPlan(
    plan: SubscriptionPlan?,
    onConfirm: (String, String) -> Unit,
    dialogState: MutableState<Boolean>,
    tierState: MutableState<String>,
    durationState: MutableState<String>,
) {
    if (plan != null) {
        setShowDialog(dialogState, false)
        onConfirm("${selectedTier(tierState)} · ${plan.title} · ${selectedDuration(durationState)}", plan.price ?: "0")
    }
}

/**
 * Keys are tried in order, and the first value that is non-blank and not the literal text "null"
 * wins. A null profile gives "". A value with a zone offset is parsed as an Instant and shown as a
 * calendar date in the UTC+8 zone, so a late-UTC time moves to the next day. A value without an
 * offset fails to parse; if it starts with a four-two-two digit date, its first 10 characters are
 * kept, else "".
 */
fun membershipExpiryText(profile: JSONObject?): String {
    val expiresRaw = listOf("membership_expires_at", "membershipExpiresAt", "expires_at")
        .firstNotNullOfOrNull { key -> profile?.optString(key)?.takeIf { it.isNotBlank() && it != "null" } }
        ?: return ""
    return runCatching { Instant.parse(expiresRaw).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString() }
        .getOrElse { if (Regex("\\d{4}-\\d{2}-\\d{2}.*").matches(expiresRaw)) expiresRaw.take(10) else "" }
}

/**
 * Non-pro cards get one three-stop gradient. Pro cards whose normalized tier equals the platinum
 * name get a second, and all other pro cards a third.
 */
fun membershipCardColors(isPro: Boolean, tier: String): List<Color> = if (!isPro) listOf(Color(0xFF4B3E1D), Color(0xFF352F14), Color(0xFF171503))
else if (MembershipCatalog.normalize(tier) == "铂金会员") listOf(Color(0xFF6A3CAE), Color(0xFF29206A), Color(0xFF030B3F))
else listOf(Color(0xFF976C38), Color(0xFF452610), Color(0xFF854D16))

/**
 * Only a pro card with the platinum tier gets the cool ink. Every other card, pro or not, gets the
 * warm one.
 */
fun membershipCardInk(isPro: Boolean, tier: String): Color = Color(
    if (isPro && MembershipCatalog.normalize(tier) == "铂金会员") {
        0xFFE4E7EA
    } else {
        0xFFFFEBC0
    },
)

/**
 * Paths, brushes and colours are built once in the cache block and reused by each onDrawBehind
 * pass. The surface is drawn behind the modified element's content.
 */
fun Modifier.membershipCardSurface(
    isPro: Boolean,
    tier: String,
): Modifier = drawWithCache {
    val cardRadius = 10.dp.toPx()
    val cardPath = Path().apply { addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(cardRadius))) }
    val platinum = isPro && MembershipCatalog.normalize(tier) == "铂金会员"
    val background = Brush.horizontalGradient(membershipCardColors(isPro, tier))
    // Used only for the border stroke, and separate from membershipCardInk.
    val inkColor = Color(if (platinum) 0xFFCEC5EB else if (isPro) 0xFFFFE4A1 else 0xFFCABC80)
    onDrawBehind {
        // The fill, bands and glows are clipped to the rounded shape so nothing spills past the
        // corners. The border is drawn after the clip ends.
        clipPath(cardPath, ClipOp.Intersect) {
            drawRect(background)

            val width = size.width
            val height = size.height
            // Diagonal sheen bands across the upper part of the card
            listOf(0.28f to 0f, 0.43f to 0.18f).forEachIndexed { index, (left, skew) ->
                val band = if (index == 0) 0.37f else 0.26f
                // Each band is a trapezoid from the top edge down to 71% of the height. Band 0
                // runs from 0.28w to 0.65w at the top and 0 to 0.37w at the bottom. Band 1 runs
                // from 0.43w to 0.69w at the top and 0.18w to 0.44w at the bottom, so both lean
                // left.
                val path = Path().apply {
                    moveTo(width * left, 0f)
                    lineTo(width * (left + band), 0f)
                    lineTo(width * (band + skew), height * 0.71f)
                    lineTo(width * skew, height * 0.71f)
                    close()
                }
                // The fade ends exactly at the band's bottom edge. Platinum bands are slightly
                // brighter.
                drawPath(
                    path,
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = if (platinum) 0.08f else 0.06f),
                            Color.Transparent,
                        ),
                        startY = 0f,
                        endY = height * 0.71f,
                    ),
                )
            }

            // Flattened horizontal light streaks
            val glows = if (isPro) listOf(0.27f to 0f, 0.62f to 1f) else listOf(0.32f to 0f)
            // Pro cards get glows centred on the top edge and on the bottom edge; non-pro cards
            // get only the top one.
            glows.forEach { (x, y) ->
                val center = Offset(width * x, height * y)
                val glow = Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.75f),
                        Color.White.copy(alpha = 0.19f),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = width * 0.30f,
                )
                // Scaling y by 0.035 about the centre keeps the glow in place. It flattens the
                // 0.30w circle into an ellipse about 0.6w wide and 0.021w tall, half of which is
                // clipped off at the edge.
                scale(scaleX = 1f, scaleY = 0.035f, pivot = center) {
                    drawCircle(glow, radius = width * 0.30f, center = center)
                }
            }
            // Narrow vertical light streaks on the card edges
            if (isPro) {
                listOf(0f to 0.52f, 1f to 0.55f).forEach { (x, y) ->
                    val center = Offset(width * x, height * y)
                    val glow = Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.7f), Color.Transparent),
                        center = center,
                        radius = height * 0.36f,
                    )
                    // Scaling x by 0.06 turns a 0.36h circle into a streak about 0.043h wide and
                    // 0.72h tall. It sits on the left or right edge, so its outer half is clipped.
                    scale(scaleX = 0.06f, scaleY = 1f, pivot = center) {
                        drawCircle(glow, radius = height * 0.36f, center = center)
                    }
                }
            }
        }

        val stroke = Stroke(width = 1.dp.toPx())
        // A stroke is centred on its outline, so the rect is inset by half the stroke width. This
        // keeps the whole 1dp line inside the bounds, with the same corner radius as the clip.
        drawRoundRect(
            color = inkColor,
            topLeft = Offset(stroke.width / 2f, stroke.width / 2f),
            size = Size(size.width - stroke.width, size.height - stroke.width),
            cornerRadius = CornerRadius(cardRadius),
            style = stroke,
        )
    }
}
