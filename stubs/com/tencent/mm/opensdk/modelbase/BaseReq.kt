/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelbase.BaseReq (the SDK is served
 * only as an AAR and needs the WeChat app behind it): the common part of every request the app
 * sends to WeChat. Members are the ones the app's callers use.
 */
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq {
    /**
     * The caller's own id for this request, handed back unchanged in the response's transaction.
     * Non-null because the callers pass it on as a plain String; empty when never set.
     */
    var transaction: String = ""
}
