/*
 * Stand-in for the carrier one-click SDK's com.mobile.auth.gatewayauth.AuthUIConfig (Aliyun number
 * auth, not available here): the look of the authorisation page, built with AuthUIConfig.Builder.
 * The app reaches the builder only by reflection, by setter name and exact parameter types, so the
 * setters take primitive Int and Boolean. The builder records every setting by name (the setter's
 * name without "set"); the stand-in page reads the agreement box's starting state from there.
 */
package com.mobile.auth.gatewayauth

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.widget.ImageView

class AuthUIConfig private constructor(internal val settings: Map<String, Any?>) {
    /** Whether the agreement box starts ticked (setPrivacyState); unticked when not set. */
    internal val privacyState: Boolean get() = settings["privacyState"] as? Boolean ?: false

    class Builder {
        private val settings = linkedMapOf<String, Any?>()

        private fun put(name: String, value: Any?) = apply { settings[name] = value }

        fun setBottomNavColor(value: Int) = put("bottomNavColor", value)
        fun setCheckboxHidden(value: Boolean) = put("checkboxHidden", value)
        fun setLightColor(value: Boolean) = put("lightColor", value)
        fun setLogBtnBgStateListDrawable(value: StateListDrawable) = put("logBtnBgStateListDrawable", value)
        fun setLogBtnHeight(value: Int) = put("logBtnHeight", value)
        fun setLogBtnText(value: String) = put("logBtnText", value)
        fun setLogBtnTextColor(value: Int) = put("logBtnTextColor", value)
        fun setLogBtnTextSize(value: Int) = put("logBtnTextSize", value)
        fun setLogoHeight(value: Int) = put("logoHeight", value)
        fun setLogoHidden(value: Boolean) = put("logoHidden", value)
        fun setLogoImgDrawable(value: Drawable) = put("logoImgDrawable", value)
        fun setLogoScaleType(value: ImageView.ScaleType) = put("logoScaleType", value)
        fun setLogoWidth(value: Int) = put("logoWidth", value)
        fun setNavColor(value: Int) = put("navColor", value)
        fun setNavHidden(value: Boolean) = put("navHidden", value)
        fun setNavReturnHidden(value: Boolean) = put("navReturnHidden", value)
        fun setNavReturnImgDrawable(value: Drawable) = put("navReturnImgDrawable", value)
        fun setNavText(value: String) = put("navText", value)
        fun setNavTextColor(value: Int) = put("navTextColor", value)
        fun setNavTextSize(value: Int) = put("navTextSize", value)
        fun setNumberColor(value: Int) = put("numberColor", value)
        fun setPageBackgroundDrawable(value: Drawable) = put("pageBackgroundDrawable", value)
        fun setPrivacyOperatorColor(value: Int) = put("privacyOperatorColor", value)
        fun setPrivacyState(value: Boolean) = put("privacyState", value)
        fun setPrivacyTextSize(value: Int) = put("privacyTextSize", value)
        fun setSloganTextColor(value: Int) = put("sloganTextColor", value)
        fun setStatusBarColor(value: Int) = put("statusBarColor", value)
        fun setStatusBarHidden(value: Boolean) = put("statusBarHidden", value)
        fun setSwitchAccHidden(value: Boolean) = put("switchAccHidden", value)
        fun setSwitchAccText(value: String) = put("switchAccText", value)
        fun setSwitchAccTextColor(value: Int) = put("switchAccTextColor", value)
        fun setWebNavColor(value: Int) = put("webNavColor", value)
        fun setWebNavReturnImgDrawable(value: Drawable) = put("webNavReturnImgDrawable", value)
        fun setWebNavTextColor(value: Int) = put("webNavTextColor", value)
        fun setWebViewStatusBarColor(value: Int) = put("webViewStatusBarColor", value)

        fun setAppPrivacyOne(name: String, url: String) = put("appPrivacyOne", name to url)

        fun setAppPrivacyTwo(name: String, url: String) = put("appPrivacyTwo", name to url)

        /** [base] colours the agreement text, [link] the agreement names. */
        fun setAppPrivacyColor(base: Int, link: Int) = put("appPrivacyColor", base to link)

        fun create() = AuthUIConfig(settings.toMap())
    }
}
