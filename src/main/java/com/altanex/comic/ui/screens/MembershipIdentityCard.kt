/*
 * Draws the membership identity card: avatar and name on top, then tier label, expiry line and
 * remaining credits. One path for members and one for non-members. Members get card artwork
 * stretched behind the content. Non-members get a surface modifier instead. A platinum flag,
 * derived from the normalized tier, picks between the two member color schemes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.R
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.ui.components.LanhuGlyph

@Composable
fun MembershipIdentityCard(
    name: String,
    avatar: String,
    verified: Boolean,
    isPro: Boolean,
    tier: String,
    credits: Long,
    expiry: String = "",
) {
    // Platinum needs both isPro and a normalized tier match, so a non-member with a platinum tier
    // string is never treated as platinum.
    val platinum = isPro && MembershipCatalog.normalize(tier) == "铂金会员"
    // Gold members get a fixed light ink, while platinum members and non-members take
    // membershipCardInk. For example, isPro=true with a non-platinum tier yields 0xFFFAF5D7.
    val ink = if (isPro && !platinum) Color(0xFFFAF5D7) else membershipCardInk(isPro, tier)
    // Platinum uses lavender, non-members use the main ink at 90% alpha, and gold uses a tan tone.
    val expiryInk = when {
        platinum -> Color(0xFFADADD1)
        !isPro -> ink.copy(alpha = .90f)
        else -> Color(0xFFDCC197)
    }
    Box(
        Modifier
            .fillMaxWidth()
            .then(if (isPro) Modifier else Modifier.membershipCardSurface(false, tier))
            .testTag("membership-identity-card")
    ) {
        if (isPro) {
            Image(
                painterResource(
                    if (MembershipCatalog.normalize(tier) == "铂金会员") {
                        R.drawable.lanhu_membership_202610_platinum_card
                    } else {
                        R.drawable.lanhu_membership_202610_gold_card
                    }
                ),
                contentDescription = null,
                Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 142.dp)
                .padding(12.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MembershipAccountAvatar(avatar, verified, Modifier.size(40.dp))
                Text(
                    name,
                    Modifier.fillMaxWidth(0.67f),
                    color = ink,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                MembershipLabel(
                    if (isPro) tier else "普通用户",
                    ink,
                    23.sp,
                    brush = if (isPro && !platinum) {
                        Brush.verticalGradient(listOf(Color(0xFFEFEFE5), Color(0xFFE9DB8F)))
                    } else {
                        null
                    }
                )
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        if (!isPro) "开通会员享受更多权益" else if (expiry.isNotBlank()) "到期时间：" + expiry else "会员权益生效中",
                        color = expiryInk,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "算力值剩余：",
                            color = if (isPro && !platinum) Color(0xFFFBFAE9) else ink,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                        LanhuGlyph("credits", ink, Modifier.size(13.dp))
                        Text(
                            " $credits",
                            color = ink,
                            fontSize = 13.sp,
                            lineHeight = 19.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
