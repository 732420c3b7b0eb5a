/*
 * Builds a per-source credit breakdown from a raw field map, yielding null unless every field is a
 * non-negative whole number and the total matches; also decides when purchase options show.
 */
package com.altanex.comic.ui.screens

internal fun creditBalanceSources(total: Long, fields: Map<String, Any?>?): CreditBalanceSources? {
    if (fields == null) return null
    // Doubles print with a decimal point, so 3.0 becomes "3.0", which toLongOrNull rejects; only
    // integral Number types pass.
    fun value(name: String): Long? = (fields[name] as? Number)?.toString()?.toLongOrNull()?.takeIf { it >= 0 }
    if (value("total") != total) return null
    val sources = CreditBalanceSources(
        membership = value("membership") ?: return null,
        recharge = value("recharge") ?: return null,
        gift = value("gift") ?: return null,
        unknown = value("unknown") ?: return null,
    )
    // The breakdown is only trusted when it is flagged complete exactly when nothing is unknown.
    return sources.takeIf { sources.matches(total) && fields["complete"] == (sources.unknown == 0L) }
}

internal fun membershipShowsPurchase(
    activeMember: Boolean,
    choosingPlan: Boolean,
    hasPending: Boolean,
    showCredits: Boolean,
): Boolean = !activeMember || choosingPlan || hasPending || showCredits
