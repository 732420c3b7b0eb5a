/*
 * Runs one carrier one-click login through an SDK that is reached only by reflection, and returns
 * the token it yields. The SDK result listener and a proxied UI click listener both feed one
 * unbounded event channel. awaitResult reads that channel against a deadline that moves forward as
 * each stage is reached. Every exit, whether success, failure or timeout, clears both listeners
 * and closes the auth page in the finally block.
 */
package com.altanex.comic.integrations

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.lang.reflect.Method
import java.lang.reflect.Proxy

object OneClickAuthAttempt {
    /**
     * Held for the whole attempt, so a second call waits until the first has finished and cleaned
     * up the shared SDK instance.
     */
    private val singleton = Mutex()
    /**
     * An Int, because getLoginToken is looked up with a primitive int parameter; the Long timeouts
     * below are only used by awaitResult.
     */
    private const val SDK_TIMEOUT_MS = 5_000
    private const val PAGE_TIMEOUT_MS = 6_500L
    private const val APPROVAL_TIMEOUT_MS = 90_000L
    private const val TOKEN_TIMEOUT_MS = 7_000L

    suspend fun request(
        activity: Activity,
        config: JSONObject,
        onPageOpened: () -> Unit,
    ): String = withContext(Dispatchers.Main.immediate) {
        // The lock is taken on the main dispatcher, so all SDK calls made inside it run on the
        // main thread.
        singleton.withLock {
            // The carrier SDK is optional, so it is only reached through reflection.
            val helperClass = Class.forName("com.mobile.auth.gatewayauth.PhoneNumberAuthHelper")
            val resultClass = Class.forName("com.mobile.auth.gatewayauth.TokenResultListener")
            val uiClickClass = Class.forName("com.mobile.auth.gatewayauth.AuthUIControlClickListener")
            // UNLIMITED lets trySend from the listener callbacks always succeed without
            // suspending, even if events arrive before awaitResult starts reading.
            val events = Channel<Event>(Channel.UNLIMITED)
            var helper: Any? = null
            try {
                // The listener is built before getInstance because getInstance takes it as an
                // argument.
                val resultListener = NativeProviders.oneClickResultListener(resultClass) { success, raw ->
                    onAuthResult(events, success, raw)
                }
                val instance = helperClass
                    .getMethod("getInstance", Context::class.java, resultClass)
                    .invoke(null, activity.applicationContext, resultListener)
                    ?: throw IllegalStateException("一键登录暂不可用，请使用短信登录")
                helper = instance
                val queryCheckbox = helperClass.getMethod("queryCheckBoxIsChecked")
                // equals, hashCode and toString calls on this proxy are also routed to
                // handleClick, so it must answer them.
                val uiClickListener = Proxy.newProxyInstance(
                    uiClickClass.classLoader,
                    arrayOf(uiClickClass),
                ) { proxy, method, args -> handleClick(events, queryCheckbox, instance, proxy, method, args) }
                helperClass.getMethod("setAuthSDKInfo", String::class.java)
                    .invoke(instance, config.getString("sdkSecretInfo"))
                helperClass.getMethod("setAuthPageUseDayLight", Boolean::class.javaPrimitiveType)
                    .invoke(instance, false)
                val authUi = buildOneClickAuthUi(activity, config)
                helperClass.getMethod("setAuthUIConfig", authUi.javaClass).invoke(instance, authUi)
                helperClass.getMethod("setUIClickListener", uiClickClass).invoke(instance, uiClickListener)
                // Only starts the flow; the page, approval and token arrive later as events.
                helperClass
                    .getMethod("getLoginToken", Context::class.java, Int::class.javaPrimitiveType)
                    .invoke(instance, activity, SDK_TIMEOUT_MS)
                // Blocks the attempt until a token, a failure event or a deadline ends it.
                awaitResult(events, onPageOpened)
            } catch (e: ReflectiveOperationException) {
                // Any missing class or method, or an exception thrown inside an invoked SDK
                // method, is reported with the same message that points the user to SMS login.
                throw IllegalStateException("一键登录暂不可用，请使用短信登录")
            } finally {
                // Cancelling the channel makes any later trySend from a late callback fail instead
                // of piling up events.
                events.cancel()
                helper?.let {
                    // Each cleanup call is wrapped separately so that one failure does not skip
                    // the others.
                    runCatching { helperClass.getMethod("setAuthListener", resultClass).invoke(it, null) }
                    runCatching { helperClass.getMethod("setUIClickListener", uiClickClass).invoke(it, null) }
                    runCatching { helperClass.getMethod("quitLoginPage").invoke(it) }
                }
            }
        }
    }

    /**
     * If the payload is not valid JSON, code is empty; with success false that becomes a Failed
     * event, and with success true it is ignored.
     */
    private fun onAuthResult(channel: Channel<Event>, success: Boolean, raw: String) {
        val value = runCatching { JSONObject(raw) }.getOrNull()
        val code = value?.optString("code").orEmpty()
        when {
            success && code == "600001" -> channel.trySend(Event.PageOpened)
            success && code == "600000" -> {
                val token = value?.optString("token").orEmpty()
                if (token.isNotBlank()) channel.trySend(Event.Token(token))
                else channel.trySend(Event.Failed(failureFor(code)))
            }
            code == "700000" || code == "700001" -> channel.trySend(Event.Failed(failureFor(code)))
            else -> if (!success && code != "700020" && !code.startsWith("700")) {
                channel.trySend(Event.Failed(failureFor(code)))
            }
        }
    }

    // Backs the proxied AuthUIControlClickListener; object methods are answered for the proxy itself.
    private fun handleClick(
        channel: Channel<Event>,
        queryCheckbox: Method,
        helper: Any,
        proxy: Any?,
        method: Method,
        args: Array<Any?>?,
    ): Any? = when (method.name) {
        "onClick" -> {
            // Only the first argument, compared as a string, chooses the event; other click
            // arguments are not read.
            when (val first = args?.firstOrNull()) {
                "700000", "700001" -> channel.trySend(Event.Failed(failureFor(first.toString())))
                "700008" -> channel.trySend(Event.UserApproved)
                "700002" -> {
                    // A missing or failing checkbox query counts as not checked, so no approval is
                    // sent.
                    val checked = runCatching { queryCheckbox.invoke(helper) == true }.getOrDefault(false)
                    if (checked) channel.trySend(Event.UserApproved)
                }
            }
            // The click callback's result is not used, so null is returned.
            null
        }
        "toString" -> "OneClickUiListener"
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.firstOrNull()
        else -> null
    }

    private suspend fun awaitResult(events: Channel<Event>, onPageOpened: () -> Unit): String {
        // The first deadline covers only the opening of the page; for example, if the page opens
        // at 3000 ms the deadline becomes 93000, and an approval at 20000 moves it to 27000.
        var deadline = SystemClock.elapsedRealtime() + PAGE_TIMEOUT_MS
        var pageOpen = false
        var userApproved = false
        while (true) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            // The value is clamped to at least 1 ms so that an already-expired deadline still
            // times out rather than being passed as zero or negative.
            val event = withTimeoutOrNull(remaining.coerceAtLeast(1L)) { events.receive() }
                ?: throw IllegalStateException(
                    when {
                        !pageOpen -> "运营商授权页打开超时，请使用短信登录"
                        userApproved -> "运营商验证超时，请使用短信登录"
                        else -> "授权已超时，请重试或使用短信登录"
                    },
                )
            // A token that arrives before PageOpened is ignored and the loop keeps waiting;
            // repeated PageOpened or UserApproved events are also ignored.
            when (event) {
                Event.PageOpened -> if (!pageOpen) {
                    pageOpen = true
                    // Approval can arrive before the page event, and in that case its shorter
                    // token deadline is kept.
                    if (!userApproved) deadline = SystemClock.elapsedRealtime() + APPROVAL_TIMEOUT_MS
                    onPageOpened()
                }
                Event.UserApproved -> if (!userApproved) {
                    userApproved = true
                    deadline = SystemClock.elapsedRealtime() + TOKEN_TIMEOUT_MS
                }
                is Event.Token -> if (pageOpen) return event.value
                is Event.Failed -> throw event.error
            }
        }
    }

    /**
     * Only 700001 maps to OneClickSwitchToSms; all other codes become IllegalStateException with a
     * message.
     */
    private fun failureFor(code: String): Exception = when (code) {
        "700001" -> OneClickSwitchToSms()
        "700000" -> IllegalStateException("已取消运营商授权")
        "600015" -> IllegalStateException("运营商验证超时，请使用短信登录")
        else -> IllegalStateException("一键登录未完成，请使用短信登录")
    }

    private sealed interface Event {
        data object PageOpened : Event
        data object UserApproved : Event
        data class Token(val value: String) : Event
        data class Failed(val error: Exception) : Event
    }
}
