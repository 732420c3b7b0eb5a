/*
 * Holds the payment page's navigation flags and text fields as Compose state, so changing them
 * recomposes the page. The companion Saver turns the state into a seven-item list and rebuilds it
 * by position, so it survives recreation.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

/** 支付页面的本地导航状态，仅以布尔值和字符串经 [Saver] 保存与恢复。 */
class ServerPaymentNavigation(initialOrders: Boolean = false) {
    var showSubscriptions by mutableStateOf(false)
    /**
     * initialOrders sets only the starting value. When state is restored, the default constructor
     * is used and this field is then overwritten.
     */
    var showOrders by mutableStateOf(initialOrders)
    var showCreditDetails by mutableStateOf(false)
    var choosingMembershipPlan by mutableStateOf(false)

    var managementOwner by mutableStateOf("")

    var policySection by mutableStateOf("")

    var lookupId by mutableStateOf("")

    companion object {
        // The order in save must match the indexes in restore. A new field must be added to both.
        val Saver: Saver<ServerPaymentNavigation, Any> = listSaver(
            save = {
                listOf(
                    it.showSubscriptions,
                    it.showOrders,
                    it.showCreditDetails,
                    it.choosingMembershipPlan,
                    it.managementOwner,
                    it.policySection,
                    it.lookupId,
                )
            },
            restore = { saved ->
                ServerPaymentNavigation().apply {
                    // Each cast throws if a saved item has a different type than expected, so
                    // types and positions must line up.
                    showSubscriptions = saved[0] as Boolean
                    showOrders = saved[1] as Boolean
                    showCreditDetails = saved[2] as Boolean
                    choosingMembershipPlan = saved[3] as Boolean
                    managementOwner = saved[4] as String
                    policySection = saved[5] as String
                    lookupId = saved[6] as String
                }
            },
        )
    }
}
