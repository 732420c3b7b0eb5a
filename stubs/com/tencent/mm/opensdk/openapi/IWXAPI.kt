/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.openapi.IWXAPI (the SDK is served only
 * as an AAR and needs the WeChat app behind it): the app's handle on WeChat, made by WXAPIFactory.
 */
package com.tencent.mm.opensdk.openapi

import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq

interface IWXAPI {
    val isWXAppInstalled: Boolean

    /** Registers [appId] with WeChat; true when WeChat accepted it. */
    fun registerApp(appId: String): Boolean

    /**
     * Hands [req] to WeChat; true when WeChat took it. The answer comes later, through the app's
     * callback activity and [handleIntent].
     */
    fun sendReq(req: BaseReq): Boolean

    /**
     * Reads WeChat's answer out of the intent that started the app's callback activity and passes
     * it to [handler]; false when the intent carries no answer.
     */
    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean
}
