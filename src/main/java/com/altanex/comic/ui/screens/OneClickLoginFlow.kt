/*
 * Runs one carrier one-click login attempt at a time as a coroutine and exposes its progress as
 * Compose state. An attempt checks the server's capabilities and fetches a carrier config within
 * five seconds. It then opens the carrier page for a token and sends that token to the server
 * while a nine-second watchdog runs. The generation counter is shared by cancel, the watchdog and
 * every callback, so a superseded attempt stays silent. The base URL, cache epoch and login flag
 * are rechecked after each suspension. At most one of onLogin, onSms or onFailure fires for the
 * current attempt.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.altanex.comic.data.ServerSession
import com.altanex.comic.integrations.OneClickSwitchToSms
import com.altanex.comic.integrations.activity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class OneClickLoginFlow(
    private val server: ServerSession,
    private val context: Context,
    private val scope: CoroutineScope,
    private val page: CarrierLoginPage
) {
    /**
     * Backed by Compose state, so UI reading label, busy or waitingForCarrierPage recomposes when
     * an attempt changes stage.
     */
    private var stage by mutableStateOf(Stage.IDLE)
    private var attempt: Job? = null
    // Bumped on every start and cancel so callbacks of stale attempts are ignored.
    private var generation = 0

    val label get() = stage.label

    val busy get() = stage != Stage.IDLE

    val waitingForCarrierPage get() =
        stage == Stage.IDLE || stage == Stage.CONNECTING

    fun available() = page.available()

    fun cancel() {
        // Incrementing first makes the cancelled coroutine's finally block see a mismatch, so it
        // leaves attempt and stage to this reset.
        generation++
        attempt?.cancel()
        attempt = null
        stage = Stage.IDLE
    }

    fun start(
        agreed: Boolean,
        onLogin: () -> Unit,
        onSms: () -> Unit,
        onFailure: (String) -> Unit
    ) = startAttempt(agreed, false, onLogin, onSms, onFailure)

    fun startDirect(
        onLogin: () -> Unit,
        onSms: () -> Unit,
        onFailure: (String) -> Unit
    ) = startAttempt(true, true, onLogin, onSms, onFailure)

    private fun startAttempt(
        allowed: Boolean,
        prepareOnly: Boolean,
        onLogin: () -> Unit,
        onSms: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Returns without any callback when consent is missing or an attempt is already running.
        if (!allowed || busy) return
        val current = ++generation
        stage = Stage.CONNECTING
        attempt = scope.launch {
            try {
                val activity = context.activity()
                    ?: error("无法获取登录界面")
                if (
                    !server.capabilities.optBoolean("oneClick") ||
                    !available() ||
                    (prepareOnly && !server.capabilities.optBoolean("oneClickDirect"))
                ) error("暂时无法一键登录，请使用短信登录")
                val base = server.baseUrl
                val epoch = server.readCacheEpoch
                // withTimeoutOrNull yields null after 5000 ms, which is turned into a failure
                // message.
                val config = withTimeoutOrNull(5000) {
                    server.oneClickConfig(prepareOnly)
                } ?: error("连接运营商超时，请使用短信登录")
                // While the config was being fetched, the user may have cancelled, switched
                // server, cleared cached reads or logged in, and any of these aborts the attempt.
                if (
                    generation != current ||
                    server.baseUrl != base ||
                    server.readCacheEpoch != epoch ||
                    server.loggedIn
                ) error("登录状态已变化，请重新操作")
                val token = page.open(
                    activity,
                    config
                ) {
                    if (generation == current) {
                        stage = Stage.AUTHORIZING
                    }
                }
                // Stops here if the job was cancelled while the carrier page was open, before the
                // token is used.
                currentCoroutineContext().ensureActive()
                if (
                    generation != current ||
                    server.baseUrl != base ||
                    server.readCacheEpoch != epoch ||
                    server.loggedIn
                ) error("登录状态已变化，请重新操作")
                stage = Stage.VERIFYING
                // Gives up on the verification if it is still pending after the deadline.
                val timeout = scope.launch {
                    delay(9000)
                    // The watchdog runs in the outer scope rather than inside the attempt. Its
                    // cancel() bumps the generation, so the attempt's catch blocks stay silent and
                    // this failure is the only one reported.
                    if (generation == current && !server.loggedIn) {
                        cancel()
                        onFailure("号码验证超时，请使用短信登录")
                    }
                }
                try {
                    server.oneClick(token)
                } finally {
                    // Stops the watchdog whether oneClick returns or throws.
                    timeout.cancel()
                }
                if (generation == current && server.loggedIn) onLogin()
            } catch (error: CancellationException) {
                throw error
            } catch (_: OneClickSwitchToSms) {
                if (generation == current) onSms()
            } catch (error: Exception) {
                if (generation == current) {
                    onFailure(error.message ?: "一键登录未完成，请使用短信登录")
                }
            } finally {
                // Only the current attempt resets the shared state, so a stale attempt that is
                // finishing cannot clear a newer one.
                if (generation == current) {
                    attempt = null
                    stage = Stage.IDLE
                }
            }
        }
    }

    private enum class Stage(val label: String) {
        IDLE(""),
        CONNECTING("正在连接运营商…"),
        AUTHORIZING("请在运营商页面完成登录"),
        VERIFYING("正在验证号码…")
    }
}
