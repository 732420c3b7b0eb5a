/*
 * Stand-in for Alipay's com.alipay.sdk.app.PayTask (the Alipay SDK and app can't be had here). It
 * plays Alipay's cashier, where the user leaves without paying: every payment answers
 * resultStatus "6001" (cancelled by the user). No payment ever succeeds.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
    /**
     * Pays the signed order [orderInfo] and answers with Alipay's result fields: resultStatus,
     * result (empty, as nothing was paid) and memo. [showLoading] is accepted and not used.
     */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> = mapOf(
        "resultStatus" to "6001",
        "result" to "",
        "memo" to "用户取消支付",
    )
}
