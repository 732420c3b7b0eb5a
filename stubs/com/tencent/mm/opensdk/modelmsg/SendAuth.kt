/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelmsg.SendAuth (the SDK is served
 * only as an AAR and needs the WeChat app behind it): the OAuth login request and its answer.
 */
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendAuth private constructor() {
    /** Asks WeChat to authorise the app for [scope]; [state] comes back unchanged. */
    class Req : BaseReq() {
        var scope: String? = null
        var state: String? = null
    }

    /**
     * WeChat's answer: on [BaseResp.ErrCode.ERR_OK] a one-time authorisation [code] for the
     * backend to exchange, and the request's [state]. [code] is empty when none was given.
     */
    class Resp : BaseResp() {
        var code: String = ""
        var state: String? = null
    }
}
