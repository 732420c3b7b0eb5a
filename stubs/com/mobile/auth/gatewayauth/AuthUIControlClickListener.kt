/*
 * Stand-in for the carrier one-click SDK's com.mobile.auth.gatewayauth.AuthUIControlClickListener
 * (Aliyun number auth, not available here): told of taps on the authorisation page, by a code
 * ("700002" the login button), with details as JSON text.
 */
package com.mobile.auth.gatewayauth

import android.content.Context

interface AuthUIControlClickListener {
    fun onClick(code: String, context: Context, json: String)
}
