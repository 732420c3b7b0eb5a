/*
 * Says whether an account holds an active membership: a verified phone, a paid tier and a
 * membership end time still in the future. A missing or unreadable end time counts as not active.
 */
package com.altanex.comic.media

import java.time.Instant

object BrandExportEntitlement {
    fun active(phoneVerified: Boolean, tier: String, expiresAt: String, now: Instant = Instant.now()): Boolean {
        if (!phoneVerified || tier.isBlank() || tier == "FREE") return false
        val end = runCatching { Instant.parse(expiresAt) }.getOrNull() ?: return false
        return end.isAfter(now)
    }
}
