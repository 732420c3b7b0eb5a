/*
 * Builds the one-click phone login screen config for a gateway auth SDK that is reached only
 * through reflection. The builder class is loaded by name, and each setter is looked up by its
 * name and exact parameter types, then invoked with the app's colours, drawables and texts. The
 * set* helpers wrap this lookup-and-invoke for common parameter types. oneClickButton makes the
 * gradient pill used for every login button state. The two agreement links come from the passed
 * JSON config, and the result is whatever the builder's create() returns.
 */
package com.altanex.comic.integrations

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.ImageView
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.altanex.comic.R
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import org.json.JSONObject

/**
 * Looks up the setter with a primitive int parameter; getMethod needs exact types, so a setter
 * declared with Integer would not be found and NoSuchMethodException is thrown.
 */
private fun setInt(clazz: Class<*>, target: Any, name: String, value: Int) =
    clazz.getMethod(name, Int::class.javaPrimitiveType).invoke(target, value)

private fun setBoolean(clazz: Class<*>, target: Any, name: String, value: Boolean) =
    clazz.getMethod(name, Boolean::class.javaPrimitiveType).invoke(target, value)

private fun setString(clazz: Class<*>, target: Any, name: String, value: String) =
    clazz.getMethod(name, String::class.java).invoke(target, value)

private fun setDrawable(clazz: Class<*>, target: Any, name: String, value: Drawable) =
    clazz.getMethod(name, Drawable::class.java).invoke(target, value)

private fun oneClickButton(start: Int, end: Int) =
    GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(start, end)).apply {
        // GradientDrawable clamps the radius to half the shorter side, so this large value gives
        // fully rounded ends on any button shorter than 2000 px.
        cornerRadius = 1_000f
    }

// Configures the gateway auth SDK's UI builder through reflection and returns the built config.
fun buildOneClickAuthUi(context: Context, config: JSONObject): Any {
    val clazz = Class.forName("com.mobile.auth.gatewayauth.AuthUIConfig\$Builder")
    val builder = clazz.getConstructor().newInstance()
    val ink = inkBlack.toArgb()
    val paper = paperWhite.toArgb()
    val muted = mutedWhite.toArgb()
    val acid = cyan.toArgb()
    // Decodes at a quarter of each side without density scaling, so a 512 x 512 resource becomes
    // 128 x 128; checkNotNull then fails if decoding returns null.
    val logoOptions = BitmapFactory.Options().apply {
        inSampleSize = 4
        inScaled = false
    }
    val logoBitmap = checkNotNull(
        BitmapFactory.decodeResource(
            context.resources,
            R.drawable.lanhu_launcher,
            logoOptions
        )
    )

    val pageBackground = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xFF142F3B.toInt(), ink, ink)
    )
    setDrawable(clazz, builder, "setPageBackgroundDrawable", pageBackground)
    val logo = RoundedBitmapDrawableFactory.create(context.resources, logoBitmap).apply {
        isCircular = true
    }
    setDrawable(clazz, builder, "setLogoImgDrawable", logo)
    setBoolean(clazz, builder, "setLogoHidden", false)
    setInt(clazz, builder, "setLogoWidth", 72)
    setInt(clazz, builder, "setLogoHeight", 72)
    clazz.getMethod("setLogoScaleType", ImageView.ScaleType::class.java)
        .invoke(builder, ImageView.ScaleType.FIT_CENTER)
    val backIcon = checkNotNull(context.getDrawable(R.drawable.one_click_back))

    setInt(clazz, builder, "setNavColor", Color.TRANSPARENT)
    setString(clazz, builder, "setNavText", "本机号码登录")
    setInt(clazz, builder, "setNavTextColor", paper)
    setInt(clazz, builder, "setNavTextSize", 16)
    setBoolean(clazz, builder, "setNavHidden", false)
    setBoolean(clazz, builder, "setNavReturnHidden", false)
    setDrawable(clazz, builder, "setNavReturnImgDrawable", backIcon)
    setInt(clazz, builder, "setStatusBarColor", 0xFF142F3B.toInt())
    setBoolean(clazz, builder, "setStatusBarHidden", false)
    setBoolean(clazz, builder, "setLightColor", false)

    setInt(clazz, builder, "setBottomNavColor", ink)
    setInt(clazz, builder, "setNumberColor", paper)
    setInt(clazz, builder, "setSloganTextColor", muted)
    setString(clazz, builder, "setLogBtnText", "一键登录")
    setInt(clazz, builder, "setLogBtnTextColor", ink)
    setInt(clazz, builder, "setLogBtnTextSize", 16)
    setInt(clazz, builder, "setLogBtnHeight", 48)
    // StateListDrawable picks the first matching entry. The disabled entry comes first, since a
    // negative attribute means "not enabled". The empty set matches anything, so it must stay
    // last.
    val button = StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), oneClickButton(0xFF8580A9.toInt(), 0xFF5B9A98.toInt()))
        addState(intArrayOf(android.R.attr.state_pressed), oneClickButton(0xFF9B89EC.toInt(), 0xFF63C9BE.toInt()))
        addState(intArrayOf(), oneClickButton(0xFFBBAAF8.toInt(), 0xFF79E4D2.toInt()))
    }
    clazz.getMethod("setLogBtnBgStateListDrawable", StateListDrawable::class.java)
        .invoke(builder, button)
    setBoolean(clazz, builder, "setSwitchAccHidden", false)
    setString(clazz, builder, "setSwitchAccText", "短信验证码登录")
    setInt(clazz, builder, "setSwitchAccTextColor", muted)

    // getString throws JSONException when agreementUrl or privacyUrl is missing, so the config
    // must carry both keys.
    clazz.getMethod("setAppPrivacyOne", String::class.java, String::class.java)
        .invoke(builder, "《用户协议》", config.getString("agreementUrl"))
    clazz.getMethod("setAppPrivacyTwo", String::class.java, String::class.java)
        .invoke(builder, "《隐私政策》", config.getString("privacyUrl"))
    // This setter takes two ints, so both primitive types are listed for the lookup; muted is
    // passed first and acid second.
    clazz.getMethod("setAppPrivacyColor", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        .invoke(builder, muted, acid)
    setInt(clazz, builder, "setPrivacyOperatorColor", acid)
    setInt(clazz, builder, "setPrivacyTextSize", 12)
    setBoolean(clazz, builder, "setPrivacyState", false)
    setBoolean(clazz, builder, "setCheckboxHidden", false)
    setInt(clazz, builder, "setWebNavColor", ink)
    setInt(clazz, builder, "setWebNavTextColor", paper)
    setInt(clazz, builder, "setWebViewStatusBarColor", ink)
    // Fetched again rather than reusing backIcon, so the web view bar gets its own Drawable
    // object.
    val webBackIcon = checkNotNull(context.getDrawable(R.drawable.one_click_back))

    setDrawable(clazz, builder, "setWebNavReturnImgDrawable", webBackIcon)
    // invoke returns Any?, so !! throws if create() gives back null.
    return clazz.getMethod("create").invoke(builder)!!
}
