/*
 * Bridges the app to native payment, login, share and phone-number auth SDKs, converting SDK
 * outcomes into user-facing Chinese messages or thrown errors. Every WeChat entry point follows
 * the same order: create the API for the app ID, require WeChat to be installed, register the app
 * ID, and only then send a request. Failures before sending surface as IllegalStateException from
 * error(). Share calls obtain a transaction from WeChatShareBridge.begin and hand it back to
 * abandon when sending fails, so the bridge is not left holding a transaction that never started.
 */
package com.altanex.comic.integrations

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NativeProviders {
    /**
     * Suspends until WeChatAuthBridge.await completes and returns its string; the SendAuth request
     * is sent only inside the lambda it passes, and it carries the caller's state.
     */
    suspend fun wechatLogin(activity: Activity, appId: String, state: String): String {
        if (appId.isBlank() || state.isBlank()) {
            error("微信登录暂未配置")
        }
        val api = WXAPIFactory.createWXAPI(activity, appId, true)
        if (!api.isWXAppInstalled) {
            error("请先安装微信，或使用短信登录")
        }
        if (!api.registerApp(appId)) {
            error("微信登录暂不可用，请使用短信登录")
        }
        return WeChatAuthBridge.await(activity, appId, state) {
            val request = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                this.state = state
            }
            api.sendReq(request)
        }
    }

    suspend fun alipay(activity: Activity, info: String): String = withContext(Dispatchers.IO) {
        // payV2 blocks, hence the IO dispatcher; a missing resultStatus falls back to the same
        // "unconfirmed" message as any unrecognised code.
        val result = PayTask(activity).payV2(info, true)["resultStatus"] ?: return@withContext "支付未确认，请查单或稍后重试"
        when (result) {
            "9000" -> "支付宝已返回，请等待支付结果确认"
            "8000" -> "支付处理中，请查单确认"
            "6004" -> "支付处理中，请查单确认"
            "6001" -> "已取消支付"
            else -> "支付未确认，请查单或稍后重试"
        }
    }

    /**
     * Only checks that WeChat accepted the request, not the payment outcome; any missing field
     * makes getString throw JSONException before anything is sent.
     */
    fun wechatPay(activity: Activity, params: JSONObject) {
        val api = WXAPIFactory.createWXAPI(activity, params.getString("appId"), true)
        if (!api.isWXAppInstalled) {
            error("请先安装微信")
        }
        if (!api.registerApp(params.getString("appId"))) {
            error("微信服务暂不可用，请稍后重试")
        }
        val request = PayReq().apply {
            appId = params.getString("appId")
            partnerId = params.getString("partnerId")
            prepayId = params.getString("prepayId")
            packageValue = params.getString("packageValue")
            nonceStr = params.getString("nonceStr")
            timeStamp = params.getString("timeStamp")
            sign = params.getString("sign")
        }
        if (!api.sendReq(request)) {
            error("暂时无法调起微信支付，请稍后重试")
        }
    }

    fun shareImage(activity: Activity, appId: String, bitmap: Bitmap, timeline: Boolean) {
        if (appId.isBlank()) {
            error("微信分享暂不可用，请稍后重试")
        }
        val api = WXAPIFactory.createWXAPI(activity, appId, true)
        if (!api.isWXAppInstalled) {
            error("请先安装微信")
        }
        if (!api.registerApp(appId)) {
            error("微信服务暂不可用，请稍后重试")
        }
        val image = WXMediaMessage(WXImageObject(bitmap))
        // Thumbnail is always a fixed 96x96 JPEG at quality 60.
        val thumbnail = Bitmap.createScaledBitmap(bitmap, 96, 96, true)
        image.thumbData = ByteArrayOutputStream().use { stream ->
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, stream)
            stream.toByteArray()
        }
        // createScaledBitmap can return the source itself when sizes match, so only a distinct
        // copy is recycled and the caller's bitmap stays usable.
        if (thumbnail !== bitmap) {
            thumbnail.recycle()
        }

        val request = SendMessageToWX.Req().apply {
            transaction = WeChatShareBridge.begin(activity)
            message = image
            scene = if (timeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        }
        // Both a refused send and an SDK exception release the transaction, then the original
        // error propagates.
        try {
            if (!api.sendReq(request)) error("微信暂未受理分享，请稍后重试")
        } catch (error: Exception) {
            WeChatShareBridge.abandon(activity, request.transaction)
            throw error
        }
    }

    fun shareWebpage(
        activity: Activity,
        appId: String,
        url: String,
        title: String,
        timeline: Boolean,
        description: String = "",
        thumbnail: Bitmap? = null,
    ): Boolean {
        if (appId.isBlank()) {
            error("微信分享暂不可用，请稍后重试")
        }
        val api = WXAPIFactory.createWXAPI(activity, appId, true)
        if (!api.isWXAppInstalled) {
            error("请先安装微信")
        }
        if (!api.registerApp(appId)) {
            error("微信服务暂不可用，请稍后重试")
        }
        val request = webpageRequest(url, title, timeline, description, thumbnail)
        request.transaction = WeChatShareBridge.begin(activity)
        try {
            if (!api.sendReq(request)) error("微信未受理分享")
        } catch (error: Exception) {
            WeChatShareBridge.abandon(activity, request.transaction)
            throw error
        }
        // True only when a thumbnail survived webpageRequest's size limit, letting callers know
        // whether the share carries an image.
        return request.message.thumbData != null
    }

    internal fun webpageRequest(
        url: String,
        title: String,
        timeline: Boolean,
        description: String = "",
        thumbnail: Bitmap? = null,
    ): SendMessageToWX.Req {
        // Only https links with a host and without user info can be shared.
        val uri = URI(url)
        require(
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null
        ) { "当前链接暂不可分享，请稍后重试" }

        // Thumbnail is scaled down to at most 96px and dropped if it exceeds 32 KiB.
        val thumbData = runCatching {
            thumbnail?.let { source ->
                val ratio = minOf(1f, 96f / maxOf(source.width, source.height))
                val scaled = Bitmap.createScaledBitmap(
                    source,
                    maxOf(1, (source.width * ratio).toInt()),
                    maxOf(1, (source.height * ratio).toInt()),
                    true,
                )
                val bytes = try {
                    ByteArrayOutputStream().use { stream ->
                        scaled.compress(Bitmap.CompressFormat.JPEG, 70, stream)
                        // Null once the JPEG exceeds 32768 bytes, so the message is sent without a
                        // thumbnail.
                        stream.toByteArray().takeIf { it.size <= 32 * 1024 }
                    }
                } finally {
                    // finally recycles the scaled copy even when compress throws; runCatching then
                    // turns that failure into a null thumbnail instead of failing the share.
                    if (scaled !== source) scaled.recycle()
                }
                bytes
            }
        }.getOrNull()
        val message = WXMediaMessage(WXWebpageObject(url)).apply {
            // Title is cut to 100 characters and description to 200.
            this.title = title.take(100)
            this.description = description.take(200)
            if (thumbData != null) this.thumbData = thumbData
        }
        return SendMessageToWX.Req().apply {
            this.message = message
            scene = if (timeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        }
    }

    fun oneClickAvailable() = runCatching {
        // Passing false checks that the class is present without running its static initialisers.
        Class.forName("com.mobile.auth.gatewayauth.PhoneNumberAuthHelper", false, NativeProviders::class.java.classLoader)
    }.isSuccess

    /**
     * Implements the listener interface reflectively, so the SDK is not needed at compile time;
     * object methods are answered locally so identity-based equality and hashing stay consistent.
     */
    internal fun oneClickResultListener(listenerClass: Class<*>, onResult: (Boolean, String) -> Unit): Any =
        Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
            when (method.name) {
                "toString" -> "NumberAuthTokenListener"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.firstOrNull()
                "onTokenSuccess", "onTokenFailed" -> {
                    // Reports success by callback name, passing the first argument as text or an
                    // empty string.
                    onResult(method.name == "onTokenSuccess", (args?.firstOrNull() as? String).orEmpty())
                    null
                }
                else -> null
            }
        }

    internal suspend fun oneClick(activity: Activity, config: JSONObject, onPageOpened: () -> Unit): String =
        OneClickAuthAttempt.request(activity, config, onPageOpened)

}
