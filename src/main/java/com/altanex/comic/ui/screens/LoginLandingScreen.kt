/*
 * Provides two login entry screens built on the one-click carrier flow from
 * rememberOneClickLoginFlow. DirectCarrierLoginEntry runs itself through launched effects keyed on
 * the server's baseUrl: it checks carrier capabilities, then starts the direct carrier flow, hands
 * off to the legacy landing, or falls back to SMS, and every exit goes through one guarded
 * function. LoginLandingScreen is the manual landing, where the one-click and WeChat actions
 * require agreement consent. An offline demo path logs in locally when the server session is
 * disabled and developer access is on.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.integrations.NativeProviders
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.util.concurrent.CancellationException

@Composable
fun DirectCarrierLoginEntry(
    server: ServerSession,
    startOnThisMount: Boolean,
    onPreparing: () -> Unit,
    onLegacyLanding: () -> Unit,
    onLogin: () -> Unit,
    onSms: (String) -> Unit
) {
    // One flow instance per composition, bound to this server; every effect below reads or cancels
    // this same instance.
    val oneClick = rememberOneClickLoginFlow(server)
    // 启动时的决定按 baseUrl 记住,同一服务器下不随重组改变。
    val started = remember(server.baseUrl) { startOnThisMount }
    // 回调随重组更新,协程内总是取到最新的一份。
    val onPreparingNow = rememberUpdatedState(onPreparing)
    val onLegacyLandingNow = rememberUpdatedState(onLegacyLanding)
    val onLoginNow = rememberUpdatedState(onLogin)
    val onSmsNow = rememberUpdatedState(onSms)
    // Set by the first exit taken, whether SMS fallback or successful login, so later exits are
    // ignored; keyed by baseUrl, so switching servers resets it.
    val leaving = remember(server.baseUrl) { mutableStateOf(false) }
    // Only the first call per baseUrl does anything; later calls from the watchdog, back, the
    // button or flow callbacks return at once. The flow is cancelled before the hand-off, and an
    // empty message means a plain switch with no notice.
    fun useSms(message: String = "") {
        if (leaving.value) return
        leaving.value = true
        oneClick.cancel()
        onSmsNow.value(message)
    }
    // 运营商页迟迟未出现时转短信登录。
    androidx.compose.runtime.LaunchedEffect(server.baseUrl) {
        kotlinx.coroutines.delay(7_000)
        // Checked only after the delay. If the carrier page appeared or an exit already happened,
        // nothing is done, the latter through the guard in useSms.
        if (oneClick.waitingForCarrierPage) {
            useSms("连接运营商超时，请使用短信登录")
        }
    }
    androidx.compose.runtime.LaunchedEffect(server.baseUrl) {
        // 预先准备运营商登录所需的 CSRF,失败时忽略。
        if (started && oneClick.available()) {
            try {
                server.primeCarrierCsrf()
            } catch (e: CancellationException) {
                // Rethrown so leaving the composition still cancels the coroutine; other failures
                // are dropped because the main effect does its own capability check.
                throw e
            } catch (_: Exception) {}
        }
    }
    androidx.compose.runtime.LaunchedEffect(server.baseUrl) {
        // If this mount was not chosen to start the carrier flow, go straight to SMS without a
        // notice.
        if (!started) {
            useSms()
            return@LaunchedEffect
        }
        val ready = try {
            // A timeout yields null and a thrown error yields false, so only a completed fetch
            // counts as ready.
            kotlinx.coroutines.withTimeoutOrNull(3_500) { server.carrierCapabilities(); true } == true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { false }
        // Another exit may have fired during the wait, such as back or the SMS button, so stop
        // here.
        if (leaving.value) return@LaunchedEffect
        if (!ready) {
            useSms("暂时无法连接运营商，请使用短信登录")
            return@LaunchedEffect
        }
        // 服务器不认识 oneClickDirect 键才落旧首页;键在而为 false 则直落短信。
        if (!server.capabilities.has("oneClickDirect")) {
            onLegacyLandingNow.value()
            return@LaunchedEffect
        }
        // Called only once the server is known to report the direct key.
        onPreparingNow.value()
        if (server.capabilities.optBoolean("oneClickDirect") && oneClick.available()) {
            // Success marks leaving before onLogin, so a pending watchdog or back press cannot
            // also route to SMS. The second callback falls back silently, and the third forwards
            // the flow's text as the SMS notice.
            oneClick.startDirect({ leaving.value = true; onLoginNow.value() }, {
                useSms()
            }) { useSms(it) }
        } else {
            useSms("本机暂不支持一键登录，请使用短信登录")
        }
    }
    // Back always exits to SMS, subject to the same once-only guard.
    BackHandler { useSms() }
    Column(
        Modifier.fillMaxSize().testTag("login-carrier-entry").padding(horizontal = 25.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LanhuLoginHeader()
        Spacer(Modifier.height(30.dp))
        // Shows the connecting text until the flow posts a non-blank label.
        Text(
            oneClick.label.ifBlank { "正在连接运营商…" },
            color = mutedWhite,
            fontSize = 14.sp
        )
        TextButton(
            onClick = { useSms() },
            modifier = Modifier.testTag("login-carrier-use-sms")
        ) {
            Text("使用短信登录", color = mutedWhite, fontSize = 14.sp)
        }
    }
}

@Composable
fun LoginLandingScreen(
    onLogin: () -> Unit,
    onPolicies: () -> Unit,
    onSms: () -> Unit,
    onWechat: () -> Unit,
    onAgreementDeclined: () -> Unit = onPolicies,
    externalBusy: Boolean = false,
    notice: String = ""
) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val virtualSession = VirtualSession.get(context)
    val oneClick = rememberOneClickLoginFlow(session)
    // 同意状态按 baseUrl 保存,进程重建后仍在。
    val agreed = rememberSaveable(session.baseUrl) { mutableStateOf(false) }
    val showAgreementDialog = rememberSaveable(session.baseUrl) { mutableStateOf(false) }
    // 屏内提示消息,空串表示无消息。
    val message = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    // 演示登录进行中。
    val autoLaunchInFlight = remember { mutableStateOf(false) }
    // Any of the three sources disables the action buttons and hides the server button.
    val launchBusy = autoLaunchInFlight.value || externalBusy || oneClick.busy
    // 登录完成只交付一次。
    val exitNow = rememberSaveable { mutableStateOf(false) }
    // The flag is saveable, so a recreated screen never delivers onLogin a second time.
    fun complete() {
        if (!exitNow.value) {
            exitNow.value = true
            onLogin()
        }
    }
    val offlineDemo = !session.enabled && DeveloperAccess.enabled
    // The offline demo counts as enabled whatever the capabilities say; online, the server flag
    // and a native provider are both required.
    val oneClickEnabled = offlineDemo || (session.enabled && session.capabilities.optBoolean("oneClick") && NativeProviders.oneClickAvailable())
    // 演示号码取本地会话中的合法手机号,否则用固定号码。
    val demoPhone = virtualSession.phone.takeIf { it.matches(Regex("^1[3-9][0-9]{9}$")) } ?: "18800002901"
    // Refetched whenever the server or its enabled state changes. A stale message is cleared
    // first, and a disabled session skips the fetch.
    LaunchedEffect(session.baseUrl, session.enabled) {
        message.value = ""
        if (!session.enabled) return@LaunchedEffect
        try {
            session.capabilities(force = true)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            message.value = "暂时无法登录，请稍后重试"
        }
    }
    // Back is intercepted only while the carrier flow is busy; otherwise it keeps its default
    // behavior.
    BackHandler(enabled = oneClick.busy) {
        oneClick.cancel()
        message.value = "已取消运营商授权"
    }
    Column(
        Modifier.fillMaxSize().testTag("login-landing").blur(if (showAgreementDialog.value) 6.dp else 0.dp).verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(horizontal = 25.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(44.dp))
        LanhuLoginHeader()
        Spacer(Modifier.height(77.dp))
        // Masks the middle digits; for example 13912345678 shows as 139****5678.
        Text(when { offlineDemo -> "${demoPhone.take(3)}****${demoPhone.takeLast(4)}"; oneClickEnabled -> "本机号码待授权"; else -> "请选择登录方式" }, color = paperWhite, fontSize = 23.sp, fontWeight = FontWeight.Medium)
        Text(when { offlineDemo -> "演示号码 · 不读取本机 SIM 卡"; oneClickEnabled -> "号码由运营商授权页确认"; else -> "请使用短信验证码登录" }, color = dimWhite, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(10.dp))
        // The flow's own label wins while it runs; the generic busy text covers demo or external
        // work.
        val actionLabel = when {
            oneClick.busy -> oneClick.label
            launchBusy -> "授权中…"
            oneClickEnabled -> "一键登录"
            else -> "一键登录暂未开放"
        }
        // Checks run in order: busy or finished, consent, server availability, offline demo, then
        // the server flag and native provider, each with its own message.
        ProActionButton(actionLabel, onClick = {
            if (launchBusy || exitNow.value) return@ProActionButton
            if (!agreed.value) {
                showAgreementDialog.value = true
                return@ProActionButton
            }
            if (!session.enabled && !DeveloperAccess.enabled) {
                message.value = "暂时无法登录，请稍后重试"
                return@ProActionButton
            }
            if (!session.enabled) {
                // 离线演示登录:无错误消息即视为成功。
                autoLaunchInFlight.value = true
                // The demo call returns an error text or null; null becomes an empty message and
                // counts as success, otherwise the buttons are enabled again.
                message.value = virtualSession.loginDemoOneClick(agreed.value) ?: ""
                if (message.value.isEmpty()) complete() else autoLaunchInFlight.value = false
                return@ProActionButton
            }
            if (!session.capabilities.optBoolean("oneClick")) {
                message.value = "暂时无法一键登录，请使用短信登录"
                return@ProActionButton
            }
            if (!NativeProviders.oneClickAvailable()) {
                message.value = "暂时无法一键登录，请使用短信登录"
                return@ProActionButton
            }
            message.value = ""
            oneClick.start(
                agreed.value,
                ::complete,
                onSms
            ) { message.value = it }
        }, Modifier.width(280.dp).heightIn(min = 48.dp).testTag("login-oneclick"), enabled = oneClickEnabled && !launchBusy && !exitNow.value)
        TextButton(onClick = {
            // 转短信登录前取消进行中的运营商流程。
            oneClick.cancel()
            onSms()
        }, modifier = Modifier.testTag("login-sms-entry"), enabled = !autoLaunchInFlight.value && !externalBusy && !exitNow.value) {
            Text("其他手机号登录", color = mutedWhite, fontSize = 14.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium)
        }
        // Without consent, tapping WeChat opens the agreement dialog instead of starting the
        // login.
        TextButton(onClick = { if (agreed.value) onWechat() else showAgreementDialog.value = true }, modifier = Modifier.testTag("login-wechat-entry"), enabled = (offlineDemo || session.capabilities.optBoolean("wechatLogin")) && !launchBusy) {
            AccountGlyph("wechat", mutedWhite, Modifier.size(18.dp))
            Spacer(Modifier.width(7.dp))
            Text(if (offlineDemo || session.capabilities.optBoolean("wechatLogin")) "微信授权登录" else "微信登录 · 暂未开放", color = mutedWhite, fontSize = 14.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(16.dp))
        LanhuLoginAgreement(agreed.value, { agreed.value = it }, onPolicies, !launchBusy, onAgreementDeclined)
        if (message.value.isNotBlank() || notice.isNotBlank()) {
            // A caller-supplied notice takes precedence over the screen's own message.
            Text(if (notice.isBlank()) message.value else notice, color = cyan, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
        }
        if (!launchBusy) ServerConnectionButton()
        Spacer(Modifier.height(20.dp))
    }
    // Confirming only records consent, so the user taps the action again. The dismiss button calls
    // onAgreementDeclined, while dismissing any other way just closes the dialog.
    if (showAgreementDialog.value) LanhuConfirmDialog(
        title = "请阅读并同意",
        onDismiss = { showAgreementDialog.value = false },
        onConfirm = { agreed.value = true; showAgreementDialog.value = false },
        confirmLabel = "同意",
        dismissLabel = "不同意",
        agreement = "《用户协议》和《隐私协议》",
        onAgreementClick = onPolicies,
        agreementMode = true,
        onDismissButtonClick = onAgreementDeclined
    )
}
