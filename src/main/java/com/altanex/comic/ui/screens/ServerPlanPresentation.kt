/*
 * Describes a server plan's purchase and grant terms, defaulting to a one-time single grant with
 * no period.
 */
package com.altanex.comic.ui.screens

data class ServerPlanPresentation(
    val purchaseType: String = "ONE_TIME",
    val grantType: String = "ONCE",
    val periodMonths: Int = 0,
    val creditValidityDays: Int = 0,
    val displayOnly: Boolean = false,
) {
    /**
     * Exact, case-sensitive string matches, so with the defaults both monthly and autoRenew are
     * false.
     */
    val monthly: Boolean get() = grantType == "MONTHLY"
    val autoRenew: Boolean get() = purchaseType == "AUTO_RENEW"
}
