/*
 * Pairs a granted amount with a callback that dismisses the grant.
 */
package com.altanex.comic.ui.screens

data class WelcomeGrant(
    val amount: Long,
    val dismiss: () -> Unit,
)
