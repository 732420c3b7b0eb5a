/*
 * Login welcome details bound to an origin, account and epoch.
 */
package com.altanex.comic.data

data class LoginWelcomeGrant(
    val origin: String,
    val account: String,
    val epoch: Long,
)
