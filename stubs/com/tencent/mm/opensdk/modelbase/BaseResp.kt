/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelbase.BaseResp (the SDK is served
 * only as an AAR and needs the WeChat app behind it): the common part of every answer WeChat gives
 * back, with the error codes the app's callers compare against.
 */
package com.tencent.mm.opensdk.modelbase

abstract class BaseResp {
    /** One of [ErrCode]; [ErrCode.ERR_OK] when WeChat did what was asked. */
    var errCode: Int = ErrCode.ERR_OK

    var errStr: String? = null

    /** The transaction of the request this answers. */
    var transaction: String? = null

    object ErrCode {
        const val ERR_OK = 0
        const val ERR_USER_CANCEL = -2
        const val ERR_AUTH_DENIED = -4
        const val ERR_BAN = -6
    }
}
