/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelpay.PayReq (the SDK is served
 * only as an AAR and needs the WeChat app behind it): the signed prepay order handed to WeChat
 * Pay. The stand-in never completes a payment (see PayResp).
 */
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseReq

class PayReq : BaseReq() {
    var appId: String? = null
    var partnerId: String? = null
    var prepayId: String? = null
    var packageValue: String? = null
    var nonceStr: String? = null
    var timeStamp: String? = null
    var sign: String? = null
}
