/*
 * Private value holder that groups an origin, an account and a Long epoch, visible only within
 * this file.
 */
package com.altanex.comic.ui.screens

internal data class MembershipOwner(
    val origin: String,
    val account: String,
    val epoch: Long,
)
