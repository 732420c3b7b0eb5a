/*
 * Maps each membership benefit to a pair of drawable resource IDs, one for the gold tier and one
 * for the platinum tier, so a screen can draw the same benefit list in either tier's style by
 * reading one field. Entries hold only resource references, so there is no shared state and no
 * required call order.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.R

/**
 * Both properties are R.drawable resource IDs (Ints). Declaration order follows the numeric suffix
 * of the resource names, so ordinal 0 is Video480 and ordinal 8 is Models.
 */
enum class MembershipFeatureIcon(val gold: Int, val platinum: Int) {
    Video480(R.drawable.lanhu_membership_202610_gold_benefit_0, R.drawable.lanhu_membership_202610_platinum_benefit_0),
    Video720(R.drawable.lanhu_membership_202610_gold_benefit_1, R.drawable.lanhu_membership_202610_platinum_benefit_1),
    Video1080(R.drawable.lanhu_membership_202610_gold_benefit_2, R.drawable.lanhu_membership_202610_platinum_benefit_2),
    Video4K(R.drawable.lanhu_membership_202610_gold_benefit_3, R.drawable.lanhu_membership_202610_platinum_benefit_3),
    Tasks(R.drawable.lanhu_membership_202610_gold_benefit_4, R.drawable.lanhu_membership_202610_platinum_benefit_4),
    Speed(R.drawable.lanhu_membership_202610_gold_benefit_5, R.drawable.lanhu_membership_202610_platinum_benefit_5),
    License(R.drawable.lanhu_membership_202610_gold_benefit_6, R.drawable.lanhu_membership_202610_platinum_benefit_6),
    Watermark(R.drawable.lanhu_membership_202610_gold_benefit_7, R.drawable.lanhu_membership_202610_platinum_benefit_7),
    Models(R.drawable.lanhu_membership_202610_gold_benefit_8, R.drawable.lanhu_membership_202610_platinum_benefit_8),
}
