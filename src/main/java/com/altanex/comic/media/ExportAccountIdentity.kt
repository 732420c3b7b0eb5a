/*
 * The account an export or share was started for: the server origin and the signed-in user id at
 * the moment of capture. verify fails once the session points to another server or account, so a
 * save never finishes under a different account than the one that started it.
 */
package com.altanex.comic.media

import android.content.Context
import com.altanex.comic.data.ServerSession

class ExportAccountIdentity private constructor(
    val origin: String,
    val accountId: String,
) {
    /** Throws when the current session no longer belongs to the captured server and account. */
    fun verify(context: Context) {
        check(this == capture(context)) { "登录账号已改变，请重新操作" }
    }

    override fun equals(other: Any?): Boolean =
        other is ExportAccountIdentity && other.origin == origin && other.accountId == accountId

    override fun hashCode(): Int = origin.hashCode() * 31 + accountId.hashCode()

    companion object {
        /** The current session's server and account; a signed-out session has an empty id. */
        fun capture(context: Context): ExportAccountIdentity {
            val session = ServerSession.get(context)
            return ExportAccountIdentity(session.baseUrl, session.profile?.optString("id").orEmpty())
        }
    }
}
