/*
 * Stand-in for the carrier one-click SDK's com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
 * (Aliyun number auth, which needs a carrier's mobile network and can't be had here). The app
 * reaches it only by reflection (integrations/OneClickAuthAttempt.kt), so the members keep the
 * exact names and parameter types it looks up. The stand-in plays the carrier gateway, the
 * authorisation page and the user: getLoginToken shows the page ("600001"), the user ticks the
 * agreement box and taps the login button ("700002"), and the gateway answers "600000" with the
 * token "carrier-token:<device number>", which the backend stand-in exchanges for that number.
 * The device number is the system property altanex.device.phone, 13800138000 when unset. Every
 * step is posted to the main Looper, one after the other; quitLoginPage drops steps not yet run.
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor() {
    private val main = Handler(Looper.getMainLooper())

    /** Tags this helper's posted steps, so quitLoginPage can remove them. */
    private val pageSteps = Any()
    private var tokenListener: TokenResultListener? = null
    private var clickListener: AuthUIControlClickListener? = null
    private var uiConfig: AuthUIConfig? = null
    private var checkboxChecked = false

    fun setAuthListener(listener: TokenResultListener?) {
        tokenListener = listener
    }

    /** The app's SDK key; the stand-in gateway accepts any. */
    fun setAuthSDKInfo(info: String) = Unit

    /** The page's day-light mode; the stand-in page has no look of its own. */
    fun setAuthPageUseDayLight(useDayLight: Boolean) = Unit

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
    }

    fun setUIClickListener(listener: AuthUIControlClickListener?) {
        clickListener = listener
    }

    fun queryCheckBoxIsChecked(): Boolean = checkboxChecked

    /** Opens the page and runs the login; [timeout] is met at once, as every step is local. */
    fun getLoginToken(context: Context, timeout: Int) {
        checkboxChecked = uiConfig?.privacyState ?: false
        post { tokenListener?.onTokenSuccess(result("600001", "授权页已打开")) }
        post {
            checkboxChecked = true
            clickListener?.onClick("700002", context, JSONObject().put("isChecked", true).toString())
        }
        post {
            val phone = System.getProperty("altanex.device.phone", "13800138000")
            tokenListener?.onTokenSuccess(result("600000", "已取得本机号码凭证", "carrier-token:$phone"))
        }
    }

    fun quitLoginPage() {
        main.removeCallbacksAndMessages(pageSteps)
    }

    private fun post(step: () -> Unit) {
        main.postAtTime(Runnable(step), pageSteps, SystemClock.uptimeMillis())
    }

    private fun result(code: String, message: String, token: String? = null): String =
        JSONObject().put("code", code).put("msg", message).apply { if (token != null) put("token", token) }.toString()

    companion object {
        private var instance: PhoneNumberAuthHelper? = null

        /** One helper per process; [listener] replaces the one set before. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper =
            (instance ?: PhoneNumberAuthHelper().also { instance = it }).apply { tokenListener = listener }
    }
}
