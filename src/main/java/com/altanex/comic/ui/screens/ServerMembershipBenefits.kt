/*
 * Renders the membership and credit purchase screens' server-driven parts: skeleton placeholders
 * while data loads, then benefits, prices, labels and notices derived from plan JSON objects.
 * Almost every text helper first calls serverPlanPresentation, which parses and validates a plan's
 * presentation_json string into a ServerPlanPresentation. Its autoRenew, monthly, periodMonths and
 * displayOnly flags then pick the wording. ServerMembershipBenefits combines one plan with the
 * model capabilities JSON: it shows a credit headline and a generation estimate built from the
 * cheapest video and image prices, then one feature row per video quality plus fixed rows.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationPricePolicy
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.model.SeedanceReferenceContract
import com.altanex.comic.model.VideoModelCapability
import com.altanex.comic.model.premiumVideoQualities
import com.altanex.comic.ui.theme.mutedWhite
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Drives both the model filter and the per-video price in the estimate; the estimate text itself
 * hard-codes 5 秒, so a change here also needs that string changed.
 */
private const val membershipEstimateVideoSeconds = 5

/**
 * Loading skeleton for the benefits block: a headline-sized box, a status line and five bars
 * roughly where benefit rows appear.
 */
@Composable
internal fun MembershipBenefitsPlaceholder() = Column(Modifier.fillMaxWidth().testTag("server-membership-initial-loading")) {
    Column(Modifier.height(69.dp), verticalArrangement = Arrangement.SpaceBetween) {
        Box(
            Modifier
                .width(178.dp)
                .height(42.dp)
                .background(Color.White.copy(.08f), RoundedCornerShape(5.dp)),
        )
        Text("会员权益确认中", color = mutedWhite, fontSize = 13.sp, lineHeight = 19.5.sp)
    }
    Spacer(Modifier.height(12.dp))
    // Converting 21.sp to dp makes the bar height follow the user's font scale, as real text rows
    // would.
    val benefitBar = with(LocalDensity.current) { 21.sp.toDp() }
    Column(Modifier.padding(start = 3.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) { repeat(5) { Box(Modifier.fillMaxWidth(.53f).height(benefitBar).background(Color.White.copy(.06f), RoundedCornerShape(3.dp))) } }
}

/**
 * Three full-width 70.dp boxes stand in for the plan list until plans arrive.
 */
@Composable
internal fun MembershipPlansPlaceholder() = Column(
    Modifier.fillMaxWidth().testTag("server-membership-plans-placeholder"),
    verticalArrangement = Arrangement.spacedBy(10.dp),
) { repeat(3) { Box(Modifier.fillMaxWidth().height(70.dp).background(Color.White.copy(.08f), RoundedCornerShape(10.dp))) } }

/**
 * Two rows of three equal-weight boxes stand in for a grid of credit packs.
 */
@Composable
internal fun CreditPlansPlaceholder() = Column(
    Modifier.fillMaxWidth().testTag("server-credit-initial-loading"),
    verticalArrangement = Arrangement.spacedBy(14.dp),
) {
    repeat(2) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(3) { Box(Modifier.weight(1f).height(84.dp).background(Color.White.copy(.08f), RoundedCornerShape(10.dp))) }
        }
    }
}

/**
 * Converts integer cents to a yuan string: 1990 gives 19.9 and 2000 gives 20. Stripping zeros
 * before toPlainString avoids 20.00 and never produces exponent notation. getLong throws if
 * amount_cents is missing.
 */
internal fun serverPlanPrice(plan: JSONObject): String {
    val amount = BigDecimal.valueOf(plan.getLong("amount_cents"), 2).stripTrailingZeros()
    return amount.toPlainString()
}

internal fun serverPlanLabel(plan: JSONObject): String {
    val presentation = serverPlanPresentation(plan)
    // Auto-renew is checked first, so a renewing plan is labelled as such even though it is also
    // one month. The duration_days fallbacks cover plans whose presentation gives periodMonths 0.
    return when {
        presentation.autoRenew -> "每月(连续包月)"
        presentation.periodMonths == 12 || plan.optInt("duration_days") == 365 -> "12个月"
        presentation.periodMonths == 1 || plan.optInt("duration_days") == 30 -> "一个月"
        else -> plan.optString("title")
    }
}

/**
 * Finds the one-time 30-day plan with the same tier and credits and a higher price, then expresses
 * the auto-renew price as a fraction of ten. For example, 1500 against 3000 cents gives 5.0,
 * stripped to 5. 1990 against 2990 gives 6.655…, rounded half-up to one decimal as 6.7.
 */
internal fun serverPlanDiscount(plan: JSONObject, offers: List<JSONObject>): String? {
    if (!serverPlanPresentation(plan).autoRenew) return null
    val oneTime = offers.firstOrNull { offer ->
        !serverPlanPresentation(offer).autoRenew &&
            offer.optInt("duration_days") == 30 &&
            offer.optString("tier") == plan.optString("tier") &&
            offer.optLong("credits") == plan.optLong("credits") &&
            offer.optLong("amount_cents") > plan.optLong("amount_cents")
    } ?: return null
    // A zero or negative renewal price yields no badge.
    val price = plan.optLong("amount_cents").takeIf { it > 0 } ?: return null
    val teenths = BigDecimal.valueOf(price)
        .multiply(BigDecimal.TEN)
        .divide(BigDecimal.valueOf(oneTime.optLong("amount_cents")), 1, RoundingMode.HALF_UP)
        .stripTrailingZeros()
    return "低至${teenths.toPlainString()}折"
}

/**
 * A missing or null presentation_json means default presentation. Any malformed value returns a
 * displayOnly presentation instead, so a broken entry is still shown and the non-displayOnly check
 * in serverOrderPresentation rejects it.
 */
internal fun serverPlanPresentation(plan: JSONObject?): ServerPlanPresentation {
    if (plan == null) return ServerPlanPresentation()
    val invalid = ServerPlanPresentation(displayOnly = true)
    if (!plan.has("presentation_json") || plan.isNull("presentation_json")) return ServerPlanPresentation()
    val raw = plan.opt("presentation_json") as? String ?: return invalid
    // The whole string must hold exactly one JSON object.
    val value = runCatching {
        val tokener = JSONTokener(raw)
        val parsed = tokener.nextValue() as? JSONObject
        // org.json's nextClean returns character 0 only at end of input, so trailing text after
        // the object also fails.
        if (parsed == null || tokener.nextClean() != Char(0)) null else parsed
    }.getOrNull() ?: return invalid
    val presentation = validatedPlanPresentation(
        value,
        plan.optString("tier"),
        plan.optLong("duration_days"),
    ) ?: return invalid
    return presentation
}

/**
 * Unlike plans, a payment carries presentation as a nested object. A missing, invalid or
 * displayOnly presentation all give null, so callers get a presentation only when it is valid and
 * not display-only.
 */
internal fun serverOrderPresentation(payment: JSONObject): ServerPlanPresentation? {
    val value = payment.optJSONObject("presentation") ?: return null
    return validatedPlanPresentation(
        value,
        payment.optString("tier"),
        payment.optLong("duration_days"),
    )?.takeIf { !it.displayOnly }
}

/**
 * An empty object means default presentation. Otherwise the keys must be exactly these five, with
 * string types, a boolean displayOnly and allowed integers. The combined rules then hold:
 * AUTO_RENEW requires MONTHLY with periodMonths 1. FREE tier must be one-time, granted once, with
 * periodMonths 0. periodMonths 1 needs 30 duration days and 12 needs 365. A 730-day credit
 * validity is allowed only on such a FREE plan marked displayOnly.
 */
private fun validatedPlanPresentation(
    value: JSONObject,
    tier: String,
    durationDays: Long,
): ServerPlanPresentation? {
    if (value.length() == 0) return ServerPlanPresentation()
    if (value.keys().asSequence().toSet() != setOf("purchaseType", "grantType", "periodMonths", "creditValidityDays", "displayOnly")) return null
    val purchase = value.opt("purchaseType") as? String ?: return null
    val grant = value.opt("grantType") as? String ?: return null
    if (value.opt("displayOnly") !is Boolean) return null
    val periodMonths = value.integerField("periodMonths", setOf(0L, 1L, 12L))
        ?: return null
    val creditDays = value.integerField("creditValidityDays", setOf(0L, 730L))
        ?: return null
    if (purchase !in setOf("ONE_TIME", "AUTO_RENEW") ||
        grant !in setOf("ONCE", "MONTHLY") ||
        (purchase == "AUTO_RENEW" && !(grant == "MONTHLY" && periodMonths == 1)) ||
        (tier == "FREE" && (grant == "MONTHLY" || purchase == "AUTO_RENEW" || periodMonths != 0)) ||
        ((grant == "MONTHLY" || purchase == "AUTO_RENEW") && periodMonths == 0) ||
        !(periodMonths == 0 || (periodMonths == 1 && durationDays == 30L) || (periodMonths == 12 && durationDays == 365L)) ||
        (creditDays > 0 && (tier != "FREE" || grant == "MONTHLY" || purchase == "AUTO_RENEW" || periodMonths != 0)) ||
        (creditDays > 0 && value.opt("displayOnly") != true)
    ) return null
    // The cast cannot fail because the Boolean type was checked above.
    return ServerPlanPresentation(purchase, grant, periodMonths, creditDays, value.opt("displayOnly") as Boolean)
}

/**
 * Accepts any JSON number whose value is a whole number in the allowed set. 12 and 12.0 both give
 * 12, while 12.5 is rejected because its double differs from its truncated long. Strings such as
 * "12" fail the Number cast.
 */
private fun JSONObject.integerField(name: String, allowed: Set<Long>): Int? {
    val raw = opt(name) as? Number ?: return null
    val value = raw.toLong()
    val decimal = raw.toDouble()
    if (decimal.isInfinite() || decimal.isNaN() || decimal != value.toDouble() || value !in allowed) return null
    return value.toInt()
}

internal fun serverPlanDetail(plan: JSONObject): String {
    val presentation = serverPlanPresentation(plan)
    // getLong throws if credits is missing, so callers need complete plan objects.
    val credits = plan.getLong("credits")
    return when {
        presentation.monthly && presentation.autoRenew ->
            "每月 $credits 算力 · 连续包月"
        presentation.monthly -> {
            val period = if (presentation.periodMonths > 0) " · 共 ${presentation.periodMonths} 个月" else ""
            "每月 $credits 算力$period"
        }
        else -> {
            // FREE plans skip the day count, and getInt throws for other tiers that lack
            // duration_days.
            val days = if (plan.optString("tier") != "FREE") " · 有效 ${plan.getInt("duration_days")} 天" else ""
            "到账 $credits 算力$days"
        }
    }
}

/**
 * A null plan falls through to the one-time wording because the default presentation has no flags
 * set.
 */
internal fun serverPlanPurchaseNotice(plan: JSONObject?): String {
    val presentation = serverPlanPresentation(plan)
    return when {
        presentation.autoRenew ->
            if (presentation.displayOnly) {
                "连续包月属于自动续费套餐，当前暂未开放购买。"
            } else {
            "连续包月将按签约周期自动续费，可在「我的订单 → 自动续费管理」中取消。"
            }
        presentation.monthly -> {
            val period = if (presentation.periodMonths > 0) "，共 ${presentation.periodMonths} 个月。" else "。"
            "单次购买，不自动续费；算力按月发放$period"
        }
        else -> "单次购买，不自动续费；原素材已有的来源标识保留。"
    }
}

/**
 * Finds the cheapest 5-second text-to-video price across eligible models and qualities, and the
 * cheapest text-to-image price, skipping qualities the price policy returns null for. Credits are
 * divided by each price using integer division: 1000 credits at 60 per video gives 16. Returns an
 * empty string when neither price exists, and the caller then shows nothing.
 */
private fun membershipGenerationEstimate(
    credits: Long,
    videos: List<VideoModelCapability>,
    images: List<ImageModelCapability>,
): String {
    val videoPrice = videos.asSequence()
        .filter {
            SeedanceReferenceContract.supportsEditorMode(CreationMode.TEXT_VIDEO, it) &&
                it.editorDuration()?.contains(membershipEstimateVideoSeconds) == true
        }
        .flatMap { model ->
            model.qualitiesFor(CreationMode.TEXT_VIDEO).asSequence().mapNotNull { quality ->
                GenerationPricePolicy.video(
                    base = model.baseCreditsPerSecond,
                    duration = membershipEstimateVideoSeconds,
                    quality = quality,
                    audio = false,
                    hasReferenceVideo = false,
                    quality720Multiplier = model.quality720Multiplier,
                )
            }
        }
        .minOrNull()
    val imagePrice = images.asSequence()
        .filter { CreationMode.TEXT_IMAGE in it.modes }
        .flatMap { model ->
            model.qualities.asSequence().mapNotNull { quality ->
                GenerationPricePolicy.image(model.baseCreditsPerImage, quality)
            }
        }
        .minOrNull()
    val estimates = listOfNotNull(
        videoPrice?.let { "${credits / it} 条 5 秒静音视频" },
        imagePrice?.let { "${credits / it} 张图片" },
    )
    // With both prices present the two counts are joined by 或, for example 16 条 … 或 100 张图片.
    return if (estimates.isEmpty()) "" else
        "估算最多可生成 ${estimates.joinToString("或 ")}，实际以生成页报价为准。"
}

@Composable
internal fun ServerMembershipBenefits(plan: JSONObject?, capabilities: JSONObject, themeTier: String) {
    if (plan == null) {
        Text("选择套餐后查看具体权益。", color = mutedWhite, fontSize = 12.sp)
        return
    }
    // getString throws when tier is missing, unlike the opt calls used elsewhere.
    val isFree = plan.getString("tier") == "FREE"
    val presentation = serverPlanPresentation(plan)
    val tier = MembershipCatalog.normalize(plan.getString("tier"))
    // Only models reporting an editor duration count, both for the estimate and for the feature
    // rows.
    val videos = VideoModelCapability.read(capabilities).filter { it.editorDuration() != null }
    val images = ImageModelCapability.read(capabilities)
    val validity = when {
        presentation.autoRenew -> "连续包月"
        presentation.monthly -> "每月发放" + if (presentation.periodMonths > 0) " · 共 ${presentation.periodMonths} 个月" else ""
        isFree -> ""
        else -> "权益有效 ${plan.getInt("duration_days")} 天"
    }
    val credits = plan.getLong("credits")
    MembershipCreditHeadline(
        credits = credits.toString(),
        suffix = if (presentation.monthly || presentation.periodMonths == 1) "算力值 / 月" else "算力值 / 期",
        detail = if (isFree) "不包含会员权益" else "$tier · $validity",
        tier = themeTier,
    )
    val estimate = membershipGenerationEstimate(credits, videos, images)
    if (estimate.isNotEmpty()) Text(
        text = estimate,
        modifier = Modifier.padding(top = 5.dp).testTag("membership-generation-estimate"),
        color = mutedWhite,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(12.dp))
    val features = listOf(
        videoFeature(videos, "480P", MembershipFeatureIcon.Video480),
        videoFeature(videos, "720P", MembershipFeatureIcon.Video720),
        videoFeature(videos, "1080P", MembershipFeatureIcon.Video1080),
        videoFeature(videos, "4K", MembershipFeatureIcon.Video4K),
        MembershipFeature("多任务并发以服务限制为准", MembershipFeatureIcon.Tasks),
        MembershipFeature("生成速度以实际任务为准", MembershipFeatureIcon.Speed),
        MembershipFeature("作品使用须遵守素材授权", MembershipFeatureIcon.License),
        MembershipFeature(
            if (!isFree) "会员作品去品牌水印" else "导出保留墨境品牌标识",
            MembershipFeatureIcon.Watermark,
        ),
        MembershipFeature("新功能/模型以上线为准", MembershipFeatureIcon.Models),
    )
    MembershipFeatureRows(features, themeTier, "server-plan-benefit")
}

/**
 * editor is true when some model offers this quality in the plain text-to-video editor mode. any
 * is true when some model offers it in another supported mode, or in text-to-video with asset
 * support. Premium qualities that only the plain text-to-video editor mode offers are titled as
 * text-to-video and marked as having no reference material. The row is included if either check
 * holds.
 */
private fun videoFeature(
    videos: List<VideoModelCapability>,
    quality: String,
    icon: MembershipFeatureIcon,
): MembershipFeature {
    val editor = videos.any {
        SeedanceReferenceContract.supportsEditorMode(CreationMode.TEXT_VIDEO, it) &&
            quality in it.qualitiesFor(CreationMode.TEXT_VIDEO)
    }
    val any = videos.any { model ->
        model.modes.any { mode ->
            SeedanceReferenceContract.supportsEditorMode(mode, model) &&
                (mode != CreationMode.TEXT_VIDEO ||
                    SeedanceReferenceContract.supportsAssets(mode, model)) &&
                quality in model.qualitiesFor(mode, true)
        }
    }
    val premium = quality in premiumVideoQualities && !any
    val base = if (premium) "$quality 文生视频" else "$quality 视频生成"
    return MembershipFeature(
        label = if (premium && editor) "$base（无参考素材）" else base,
        icon = icon,
        available = editor || any,
    )
}
