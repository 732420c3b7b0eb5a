/*
 * The account check of the cloud progress screen: its work stops when the signed-in account,
 * server or read-cache epoch differs from the key captured when the work began.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

/** Throws IllegalStateException unless [session] is signed in as the "baseUrl|profileId|epoch" [accountKey]. */
internal fun checkProgressAccount(session: ServerSession, accountKey: String?) {
    check(
        session.loggedIn &&
            accountKey == "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}",
    ) { "登录账号已改变，请重新操作" }
}
