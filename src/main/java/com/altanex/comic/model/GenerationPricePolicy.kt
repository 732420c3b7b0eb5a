/*
 * Computes credit prices for image and video generation requests. It returns null instead of a
 * price when any input is out of range or the result falls outside 1..MAX_CREDITS. Video quality
 * tiers are scaled in hundredths, and one tier takes its factor from a decimal string through
 * multiplierHundredths. Helpers compare a displayed estimate with a quoted price, turn a quoted
 * JSON number into a whole credit count, and build a SHA-256 digest key from origin, account and
 * provider.
 */
package com.altanex.comic.model

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object GenerationPricePolicy {
    private const val MAX_CREDITS = 1_000_000L
    const val VIDEO_AUDIO_MULTIPLIER = 2

    fun image(base: Long?, quality: String, count: Int = 1): Long? {
        if (base == null || base !in 1..10_000 || count !in 1..9) return null
        val multiplier = when (quality) {
            "" -> 2
            "" -> 1
            else -> return null
        }
        return (base * multiplier * count).takeIf { it in 1..MAX_CREDITS }
    }

    fun video(
        base: Long?,
        duration: Int,
        quality: String,
        audio: Boolean,
        hasReferenceVideo: Boolean,
        count: Int = 1,
        quality720Multiplier: String? = "1"
    ): Long? {
        val baseValue = base ?: return null
        if (
            baseValue !in 1..10_000 || duration !in 1..60 ||
            hasReferenceVideo || count !in 1..4
        ) return null
        val qualityScale = videoQualityHundredths(quality, quality720Multiplier) ?: return null
        // Rounds the per-clip price up to a whole credit before multiplying by the batch size
        return ((baseValue * duration * qualityScale * (if (audio) VIDEO_AUDIO_MULTIPLIER else 1) + 99) / 100 * count)
            .takeIf { it in 1..MAX_CREDITS }
    }

    internal fun videoQualityHundredths(quality: String, quality720Multiplier: String?): Int? = when (quality) {
        "" -> 400
        "" -> 100
        "" -> multiplierHundredths(quality720Multiplier)
        "" -> 200
        else -> null
    }

    fun multiplierHundredths(value: String?): Int? {
        val fields = value?.trim()?.takeIf { it.matches(Regex("")) }
            ?.split(*charArrayOf()) ?: return null
        // The first field gives whole units, and the second field is padded to two digits to give
        // hundredths, so fields 1 and 5 give 150.
        return ((fields[0].toInt() * 100) + (fields.getOrElse(1) { "" } + "00").take(2).toInt())
            .takeIf { it in 1..10_000 }
    }

    /**
     * Returns true only when both values are positive and equal.
     */
    fun matchesConfirmedEstimate(displayed: Long?, quoted: Long): Boolean =
        displayed != null && displayed > 0 && quoted > 0 && displayed == quoted

    internal fun quotedInteger(value: Any?): Long? {
        val number = value as? Number ?: return null
        val doubleValue = number.toDouble()
        val whole = doubleValue.toLong()
        // Accepts 12.0 as 12 but rejects 12.5, because the double must survive the round trip
        // through Long unchanged.
        return whole.takeIf { it in 1..MAX_CREDITS && doubleValue == it.toDouble() }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun consentKey(origin: String, account: String, provider: String): String? {
        // Rejects blank origin or account values and any provider other than the two batch
        // providers.
        if (origin.isBlank() || account.isBlank() || provider !in setOf("SEEDANCE", "SEEDREAM")) return null
        if (listOf(origin, account, provider).any { it.contains('\u0000') }) return null
        val source = listOf("generation-disclosure-v1", origin.trimEnd(*charArrayOf()), account, provider)
            .joinToString("")
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "".format(it) }
    }
}
