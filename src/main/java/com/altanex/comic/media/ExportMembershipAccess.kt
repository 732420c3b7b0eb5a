/*
 * The membership rule of gallery exports: an account without an active membership (see
 * BrandExportEntitlement) exports with the platform watermark. unpaid captures that rule for the
 * current account; it is null only for an active member. verify fails once the account changed.
 */
package com.altanex.comic.media

import android.content.Context
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

class ExportMembershipAccess private constructor(
    private val identity: ExportAccountIdentity,
) {
    /** Throws when the export no longer runs for the account the rule was captured for. */
    fun verify(context: Context) = identity.verify(context)

    companion object {
        /**
         * True unless [profile] shows a verified phone, a paid tier and a membership end still in
         * the future; a missing profile needs the watermark.
         */
        fun watermarkRequired(profile: JSONObject?): Boolean = !BrandExportEntitlement.active(
            profile?.optBoolean("phone_verified") == true,
            profile?.optString("tier").orEmpty(),
            profile?.optString("membership_expires_at").orEmpty(),
        )

        /** The watermark rule for the current account, or null when it holds an active membership. */
        fun unpaid(context: Context): ExportMembershipAccess? =
            if (watermarkRequired(ServerSession.get(context).profile)) {
                ExportMembershipAccess(ExportAccountIdentity.capture(context))
            } else {
                null
            }
    }
}
