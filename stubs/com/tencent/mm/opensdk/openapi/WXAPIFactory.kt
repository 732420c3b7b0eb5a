/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.openapi.WXAPIFactory (the SDK is served
 * only as an AAR and needs the WeChat app behind it). The handles it makes talk to
 * StandInWeChat, which plays the WeChat app.
 */
package com.tencent.mm.opensdk.openapi

import android.content.Context

object WXAPIFactory {
    /**
     * [appId] and [checkSignature] are accepted and not used: the stand-in WeChat knows every app
     * and has no signature to check.
     */
    @JvmStatic
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI =
        StandInWeChat(context)
}
