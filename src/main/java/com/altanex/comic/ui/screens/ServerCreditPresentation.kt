/*
 * Composables for a credit top-up screen that turn server JSON into UI: a top bar with a details
 * action, a balance card, a row of selectable plans and ledger rows. serverCreditBalanceSources
 * reads the profile's credits count and its credit_sources object and hands both to
 * creditBalanceSources. ServerCreditBalanceCard shows that breakdown only when it matches the
 * balance it is given. Plans are keyed by their string id: the row compares each id to the
 * selected one and reports taps through onChoose. Ledger rows turn an ISO instant into local time
 * and fall back to the raw text when parsing fails.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

@Composable
fun ServerCreditTopBar(
    onBack: () -> Unit,
    onDetails: () -> Unit
) {
    // The action Row is placed after DetailTopBar in the same Box, so it draws on top of the bar
    // and is pinned to its trailing edge.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        DetailTopBar(title = "算力值充值", onBack = onBack)
        // Clip comes before clickable so the ripple stays inside the pill shape, and padding comes
        // after it so the padded area is also tappable.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .height(40.dp)
                .clip(RoundedCornerShape(50))
                .clickable(onClick = onDetails)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the text next to it, in the same
            // clickable row, carries the label.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ReceiptLong,
                contentDescription = null,
                tint = cyan,
                modifier = Modifier.size(13.dp)
            )
            Text("明细", color = cyan, fontSize = 14.sp, lineHeight = 21.sp)
        }
    }
}

/**
 * Returns null when the profile is null or has no credit_sources object. Each field is passed as
 * its raw opt value, which may be missing or of any JSON type, so creditBalanceSources decides how
 * to read it. optLong yields 0 when credits is absent.
 */
internal fun serverCreditBalanceSources(profile: JSONObject?): CreditBalanceSources? {
    val sources = profile?.optJSONObject("credit_sources") ?: return null
    val values = mapOf(
        "total" to sources.opt("total"),
        "membership" to sources.opt("membership"),
        "recharge" to sources.opt("recharge"),
        "gift" to sources.opt("gift"),
        "unknown" to sources.opt("unknown"),
        "complete" to sources.opt("complete")
    )
    return creditBalanceSources(profile.optLong("credits"), values)
}

@Composable
fun ServerCreditBalanceCard(credits: Long, sources: CreditBalanceSources? = null) {
    // The breakdown is used only when sources exist and matches(credits) accepts them. Otherwise
    // the card shows the balance alone, with a 95dp minimum height and 10dp spacing instead of
    // 141dp and 20dp.
    val displaySources = sources?.takeIf { it.matches(credits) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (displaySources == null) 95.dp else 141.dp)
            .background(
                Brush.linearGradient(listOf(Color(0xFF162C35), inkBlack, Color(0xFF264548))),
                RoundedCornerShape(10.dp)
            )
            .border(0.5.dp, inkLine, RoundedCornerShape(10.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(if (displaySources == null) 10.dp else 20.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("当前剩余", color = mutedWhite, fontSize = 14.sp, lineHeight = 21.sp)
            LanhuGlyph("credits", cyan, Modifier.size(22.dp))
            Text(
                credits.toString(),
                color = cyan,
                fontSize = 25.sp,
                lineHeight = 37.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("server-credit-balance")
            )
        }
        if (displaySources != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("server-credit-sources"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each entry gets weight 1f, so the three columns split the width equally. A
                // divider is drawn only before index 1 and index 2, which gives two dividers for
                // three values. The test tags server-credit-source-0 to -2 follow this list order.
                listOf(
                    "会员购买" to displaySources.membership,
                    "充值购买" to displaySources.recharge,
                    "赠送" to displaySources.gift
                ).forEachIndexed { index, (label, value) ->
                    if (index > 0) {
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(26.dp)
                                .background(inkLine)
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            value.toString(),
                            color = paperWhite,
                            fontSize = 16.sp,
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.testTag("server-credit-source-$index")
                        )
                        Text(label, color = mutedWhite, fontSize = 11.sp, lineHeight = 16.5.sp)
                    }
                }
            }
            // The unclassified amount line appears only when unknown is positive. Zero or negative
            // values hide it.
            if (displaySources.unknown > 0L) {
                Text(
                    "历史及其他来源：${displaySources.unknown}（未分类）",
                    color = mutedWhite,
                    fontSize = 11.sp,
                    lineHeight = 16.5.sp,
                    modifier = Modifier.testTag("server-credit-source-unknown")
                )
            }
        }
    }
}

@Composable
fun ServerCreditPlanRow(
    plans: List<JSONObject>,
    displaySlots: Int,
    selected: String,
    enabled: Boolean,
    onChoose: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each plan must carry an id, because getString throws a JSONException when it is missing.
        plans.forEach { plan ->
            val id = plan.getString("id")
            val isSelected = id == selected
            // Selection changes only the border, 1dp in cyan against 0.5dp in inkLine. When
            // enabled is false the clickable ignores taps, so onChoose is never called.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 84.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(inkSurface)
                    .border(if (isSelected) 1.dp else 0.5.dp, if (isSelected) cyan else inkLine, RoundedCornerShape(10.dp))
                    .testTag("server-credit-plan-$id")
                    .clickable(enabled = enabled) { onChoose(id) }
                    .padding(vertical = 16.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    LanhuGlyph("spark", cyan, Modifier.size(13.dp))
                    // optLong shows 0 for a plan without credits.
                    Text(plan.optLong("credits").toString(), color = paperWhite, fontSize = 18.sp, lineHeight = 27.sp, fontWeight = FontWeight.Medium)
                }
                // The price text comes from serverPlanPrice and gets a yuan sign in front.
                Text("¥${serverPlanPrice(plan)}", color = mutedWhite, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
        // Pads the row with empty weighted spacers so each card keeps the same width whatever the
        // plan count. For example, with displaySlots 3 and 2 plans, one spacer is added and each
        // card takes a third. If there are more plans than slots, repeat gets a negative count and
        // adds nothing.
        repeat(displaySlots - plans.size) { Spacer(Modifier.weight(1f)) }
    }
}

@Composable
fun ServerCreditLedgerRow(row: JSONObject) {
    // optLong gives 0 when amount is missing, so such a row shows 0.00 in cyan.
    val amount = row.optLong("amount")
    val raw = row.optString("created_at")
    // Instant.parse accepts only ISO-8601 instants. An empty or differently shaped created_at
    // throws, runCatching catches it, and the raw string is shown as is. The output pattern has
    // two spaces between the date and the time.
    val timestamp = runCatching {
        Instant.parse(raw).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm:ss"))
    }.getOrDefault(raw)
    // The test tag reads id with getString, so a ledger row without an id throws while composing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(inkSurface)
            .designInsetGlassEdge()
            .border(0.5.dp, inkLine, RoundedCornerShape(10.dp))
            .testTag("server-record-${row.getString("id")}")
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                row.optString("reason"),
                color = paperWhite,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                fontWeight = FontWeight.Medium
            )
            Text(timestamp, color = mutedWhite, fontSize = 11.sp, lineHeight = 16.5.sp)
        }
        // Locale.ROOT keeps the decimal separator a dot on every device. Only positive amounts get
        // a "+", and negative ones already carry "-" from format. For example, 5 gives "+5.00" in
        // cyan and -3 gives "-3.00" in the separate negative colour.
        Text(
            "${if (amount > 0) "+" else ""}${"%.2f".format(Locale.ROOT, amount.toDouble())}",
            color = if (amount < 0) Color(0xFFFF4C20) else cyan,
            fontSize = 14.sp,
            lineHeight = 21.sp
        )
    }
}
