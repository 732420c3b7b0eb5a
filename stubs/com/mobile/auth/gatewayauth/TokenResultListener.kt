/*
 * Stand-in for the carrier one-click SDK's com.mobile.auth.gatewayauth.TokenResultListener (Aliyun
 * number auth, not available here): receives each step of a login as a JSON text with a "code"
 * ("600001" page shown, "600000" token ready, with the token in "token") and a "msg".
 */
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(result: String)

    fun onTokenFailed(result: String)
}
