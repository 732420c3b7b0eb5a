/*
 * Stand-in for the WeChat app behind the WeChat OpenSDK (com.tencent.mm.opensdk), which can't be
 * had here. It is installed and accepts every app ID. It answers like WeChat does: later, on the
 * main Looper, by starting the app's callback activity <package>.wxapi.WXEntryActivity (login and
 * share) or <package>.wxapi.WXPayEntryActivity (pay) with the answer in the intent's extras, which
 * IWXAPI.handleIntent reads back; an app whose manifest lacks that activity gets no answer. Login
 * is approved with an authorisation code naming the device's WeChat user, shares are accepted,
 * and payments are never made: WeChat Pay answers "user cancelled".
 */
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

internal class StandInWeChat(context: Context) : IWXAPI {
    private val context = context.applicationContext

    override val isWXAppInstalled: Boolean get() = true

    override fun registerApp(appId: String): Boolean = true

    override fun sendReq(req: BaseReq): Boolean {
        val (response, entry) = when (req) {
            is SendAuth.Req -> SendAuth.Resp().apply {
                errCode = BaseResp.ErrCode.ERR_OK
                code = newAuthCode()
                state = req.state
            } to ENTRY
            is SendMessageToWX.Req -> {
                if (!req.hasMessage) return false
                SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK } to ENTRY
            }
            is PayReq -> PayResp().apply {
                errCode = BaseResp.ErrCode.ERR_USER_CANCEL
                errStr = "支付未完成"
            } to PAY_ENTRY
            else -> return false
        }
        response.transaction = req.transaction
        val intent = Intent()
            .setClassName(context.packageName, context.packageName + entry)
            .putExtras(toExtras(response))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Handler(Looper.getMainLooper()).post {
            // Like WeChat, an app that declares no callback activity simply gets no answer.
            if (context.packageManager.resolveActivity(intent, 0) != null) context.startActivity(intent)
        }
        return true
    }

    override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
        val response = fromExtras(intent.extras ?: return false) ?: return false
        handler.onResp(response)
        return true
    }

    private companion object {
        const val ENTRY = ".wxapi.WXEntryActivity"
        const val PAY_ENTRY = ".wxapi.WXPayEntryActivity"

        const val KIND = "standin_wechat_kind"
        const val ERR_CODE = "standin_wechat_err_code"
        const val ERR_STR = "standin_wechat_err_str"
        const val TRANSACTION = "standin_wechat_transaction"
        const val AUTH_CODE = "standin_wechat_auth_code"
        const val AUTH_STATE = "standin_wechat_auth_state"

        const val KIND_AUTH = "auth"
        const val KIND_MESSAGE = "message"
        const val KIND_PAY = "pay"

        /**
         * The authorisation code names the WeChat user signed in on this device (system property
         * altanex.device.wechat), which the backend stand-in, playing WeChat's server, exchanges.
         */
        fun newAuthCode(): String = "wechat-code:" + System.getProperty("altanex.device.wechat", "wx-device-user")

        fun toExtras(response: BaseResp) = Bundle().apply {
            putString(
                KIND,
                when (response) {
                    is SendAuth.Resp -> KIND_AUTH
                    is SendMessageToWX.Resp -> KIND_MESSAGE
                    else -> KIND_PAY
                },
            )
            putInt(ERR_CODE, response.errCode)
            putString(ERR_STR, response.errStr)
            putString(TRANSACTION, response.transaction)
            if (response is SendAuth.Resp) {
                putString(AUTH_CODE, response.code)
                putString(AUTH_STATE, response.state)
            }
        }

        fun fromExtras(extras: Bundle): BaseResp? {
            val response = when (extras.getString(KIND)) {
                KIND_AUTH -> SendAuth.Resp().apply {
                    code = extras.getString(AUTH_CODE).orEmpty()
                    state = extras.getString(AUTH_STATE)
                }
                KIND_MESSAGE -> SendMessageToWX.Resp()
                KIND_PAY -> PayResp()
                else -> return null
            }
            response.errCode = extras.getInt(ERR_CODE)
            response.errStr = extras.getString(ERR_STR)
            response.transaction = extras.getString(TRANSACTION)
            return response
        }
    }
}
