/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.openapi.IWXAPIEventHandler (the SDK is
 * served only as an AAR and needs the WeChat app behind it): receives WeChat's requests and answers from
 * IWXAPI.handleIntent.
 */
package com.tencent.mm.opensdk.openapi

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

interface IWXAPIEventHandler {
    fun onReq(req: BaseReq)

    fun onResp(resp: BaseResp)
}
