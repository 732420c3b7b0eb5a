/*
 * Rebuilds the session signature and compares it with one captured earlier, so cloud work stops
 * when the account changes.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

// Fails when the session is logged out or no longer matches the account signature captured when the operation began.
private fun checkAccount(session: ServerSession, startedSignature: String) {
    // A logged-out session gives null, which never equals the non-null started signature, so the
    // check fails.
    val signature = if (session.loggedIn) {
        "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}"
    } else null
    check(signature == startedSignature) { "登录账号已改变，请重新操作" }
}
