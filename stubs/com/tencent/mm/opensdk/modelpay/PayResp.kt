/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelpay.PayResp (the SDK is served
 * only as an AAR and needs the WeChat app behind it): WeChat Pay's answer. The stand-in's answer
 * is always unpaid (user cancelled); the app learns the order's state from its backend.
 */
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseResp

class PayResp : BaseResp()
