/*
 * Maps tier codes and names onto four canonical tiers, ranks them, and lists subscription plans
 * for the first two.
 */
package com.altanex.comic.model

object MembershipCatalog {
    val tiers = listOf("黄金会员", "铂金会员")

    /**
     * Uppercase codes map to tier names, and the four names pass through unchanged; any other
     * input, including empty, falls back to the first tier.
     */
    fun normalize(tier: String) = when (tier) {
        "PRO",
        "GOLD", -> "黄金会员"

        "STUDIO",
        "PLATINUM", -> "铂金会员"

        "DIAMOND" -> "钻石会员"
        "BLACK" -> "黑金会员"
        in tiers, "钻石会员", "黑金会员" -> tier
        else -> "黄金会员"
    }

    /**
     * normalize only returns names in this list, so the rank is 0 to 3 and never -1; for example,
     * "PLATINUM" gives 1.
     */
    fun rank(tier: String) = listOf("黄金会员", "铂金会员", "钻石会员", "黑金会员").indexOf(normalize(tier))

    /**
     * Alternate plan titles map onto the titles used by plans; other titles are returned as they
     * are.
     */
    fun canonicalPlanTitle(title: String) = when (title) {
        "连续包月" -> "每月(连续包月)"
        "1个月" -> "一个月"
        "连续包季" -> "3个月"
        "单年" -> "12个月"
        else -> title
    }

    /**
     * The membership page's flag for a tier without playback-speed options; no tier of this
     * catalog lacks them.
     */
    fun isVideoOptionsDisabled(tier: String) = false

    /**
     * The membership page's flag for a tier that no longer skips content ads; no tier of this
     * catalog has lost that.
     */
    fun isContentAdsSkipped(tier: String) = false

    /**
     * Unknown tiers normalize to the first tier and get its plans; the third and fourth tiers get
     * an empty list.
     */
    fun plans(tier: String): List<SubscriptionPlan> = when (normalize(tier)) {
        "黄金会员" -> listOf(
            SubscriptionPlan("每月(连续包月)", "42", null, 600, null, "最多能生成24条视频，600张图片", "低至8.1折"),
            SubscriptionPlan("一个月", "52", null, 600, null, "最多能生成24条视频，600张图片"),
            SubscriptionPlan("3个月", "126", null, 600, null, "最多能生成73条视频，1800张图片"),
            SubscriptionPlan("12个月", "498", null, 600, null, "最多能生成295条视频，7200张图片"),
        )
        "铂金会员" -> listOf(
            SubscriptionPlan("每月(连续包月)", "168", null, 600, null, "最多能生成111条视频，2700张图片", "低至8.1折"),
            SubscriptionPlan("一个月", "178", null, 600, null, "生成数量按实际模式与用量计算"),
            SubscriptionPlan("3个月", "498", null, 600, null, "最多能生成333条视频，8100张图片"),
            SubscriptionPlan("12个月", "1998", null, 600, null, "最多能生成1333条视频，32400张图片"),
        )
        else -> emptyList()
    }
}
