/*
 * Checks ExportMembershipAccess.watermarkRequired against profile JSON: an export goes without the
 * watermark for a PRO tier with a verified phone and a membership expiry that parses as a future
 * instant, and keeps it for a null or empty profile, a FREE tier, an unverified phone, a past
 * expiry or an unparsable one.
 */
package com.altanex.comic.media

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportWatermarkRuleTest {
    private fun profile(tier: String, phone: Boolean, expires: String) =
        JSONObject().put("tier", tier).put("phone_verified", phone).put("membership_expires_at", expires)

    /**
     * One day (86,400 seconds) past the test's start, written as an ISO-8601 instant so the
     * membership still counts as active.
     */
    private val future = Instant.now().plusSeconds(86_400).toString()

    @Test
    fun onlyAnActiveVerifiedMemberExportsWithoutTheWatermark() {
        assertFalse(ExportMembershipAccess.watermarkRequired(profile("PRO", true, future)))
        assertTrue(ExportMembershipAccess.watermarkRequired(null))
        assertTrue(ExportMembershipAccess.watermarkRequired(JSONObject()))
        assertTrue(ExportMembershipAccess.watermarkRequired(profile("FREE", true, future)))
        assertTrue(ExportMembershipAccess.watermarkRequired(profile("PRO", false, future)))
        assertTrue(ExportMembershipAccess.watermarkRequired(profile("PRO", true, Instant.now().minusSeconds(60).toString())))
        assertTrue(ExportMembershipAccess.watermarkRequired(profile("PRO", true, "soon")))
    }
}
