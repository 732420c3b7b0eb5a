/*
 * The sign-in container. It shows one of three pages, kept per backend address across recreation:
 * the direct carrier entry (when the user chose carrier login), the login landing, or the phone and
 * SMS-code form with its puzzle and consent dialogs. WeChat login runs from here as well: it starts
 * a server attempt, has WeChat authorise it, exchanges the code for a proof and either completes
 * the login or, when the WeChat account has no phone yet, shows the phone verification page.
 * Every successful login ends in onGuestPreview, at most once.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.data.WeChatLoginProof
import com.altanex.comic.integrations.activity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val PAGE_CARRIER = "carrier"
private const val PAGE_LANDING = "landing"
private const val PAGE_SMS = "sms"

/**
 * [onBack], when given, is the system back on the landing page. [preferCarrierLogin] opens the
 * direct carrier entry first (with a backend); it falls back to the SMS form with its notice.
 */
@Composable
fun LoginScreen(
    onBack: (() -> Unit)?,
    onGuestPreview: () -> Unit,
    onOpenAgreement: () -> Unit,
    preferCarrierLogin: Boolean,
    onOpenPrivacy: () -> Unit,
) {
    val context = LocalContext.current
    val server = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    var page by rememberSaveable(server.baseUrl) {
        mutableStateOf(if (preferCarrierLogin && server.enabled) PAGE_CARRIER else PAGE_LANDING)
    }
    // The carrier entry's fallback text, shown once on the SMS form.
    var smsNotice by rememberSaveable(server.baseUrl) { mutableStateOf("") }
    // A WeChat proof that still needs a phone; reset with the server. Not keyed on the read
    // epoch: the login it completes bumps the epoch while its page must stay until it returns.
    val wechatProof = remember(server.baseUrl) { mutableStateOf<WeChatLoginProof?>(null) }
    val wechatMessage = remember(server.baseUrl) { mutableStateOf("") }
    val wechatJob = remember { mutableStateOf<Job?>(null) }
    // Leaving the sign-in screen stops a pending WeChat authorisation.
    DisposableEffect(Unit) { WechatJobDisposableEffect(wechatJob) }
    val onLoginNow = rememberUpdatedState(onGuestPreview)
    // Several paths can finish a login; only the first is passed on.
    val completed = remember(server.baseUrl) { mutableStateOf(false) }
    fun complete() {
        if (completed.value) return
        completed.value = true
        onLoginNow.value()
    }

    fun startWechat() {
        if (wechatJob.value != null) return
        wechatMessage.value = ""
        wechatJob.value = scope.launch {
            val self = currentCoroutineContext()[Job]
            try {
                val activity = context.activity() ?: error("无法获取登录界面")
                val attempt = server.startWeChatLogin()
                val code = wechatLoginCode(activity, attempt)
                val proof = server.exchangeWeChatCode(attempt, code)
                if (proof.needsPhoneBinding) {
                    wechatProof.value = proof
                } else {
                    // An account that already has a phone completes without one.
                    server.finishWeChatLogin(proof, "", "", "")
                    complete()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                wechatMessage.value = error.message ?: "微信登录未完成，请重试或使用短信登录"
            } finally {
                if (wechatJob.value === self) wechatJob.value = null
            }
        }
    }

    val wechatBusy = wechatJob.value != null
    if (onBack != null) BackHandler(onBack = onBack)
    val proof = wechatProof.value
    when {
        proof != null -> WeChatPhoneVerificationScreen(
            server,
            proof,
            onBack = { wechatProof.value = null },
            onLogin = ::complete,
        )
        page == PAGE_CARRIER -> DirectCarrierLoginEntry(
            server,
            startOnThisMount = true,
            onPreparing = {},
            onLegacyLanding = { page = PAGE_LANDING },
            onLogin = ::complete,
            onSms = { notice ->
                smsNotice = notice
                page = PAGE_SMS
            },
        )
        // Offline, the developer demo signs in on this device with its own code.
        page == PAGE_SMS && !server.enabled && DeveloperAccess.enabled -> {
            BackHandler { page = PAGE_LANDING }
            VirtualLoginScreen(onBack = { page = PAGE_LANDING }, onLogin = ::complete, onPolicies = onOpenAgreement)
        }
        page == PAGE_SMS -> {
            BackHandler {
                smsNotice = ""
                page = PAGE_LANDING
            }
            ServerSmsLoginForm(
                server = server,
                onBack = {
                    smsNotice = ""
                    page = PAGE_LANDING
                },
                onLogin = ::complete,
                onWechat = ::startWechat,
                onPolicies = onOpenAgreement,
                onPrivacy = onOpenPrivacy,
                wechatMessage = wechatMessage.value,
                notice = smsNotice,
                externalBusy = wechatBusy,
            )
        }
        else -> LoginLandingScreen(
            onLogin = ::complete,
            onPolicies = onOpenAgreement,
            onSms = {
                smsNotice = ""
                wechatMessage.value = ""
                page = PAGE_SMS
            },
            onWechat = ::startWechat,
            onAgreementDeclined = onOpenPrivacy,
            externalBusy = wechatBusy,
            notice = wechatMessage.value,
        )
    }
}

/**
 * Holds the phone form's state and runs ServerLoginContent in a BoxWithConstraints. "Get code"
 * opens the puzzle for the typed phone; the puzzle's proof sends the code (60 s before another).
 */
@Composable
private fun ServerSmsLoginForm(
    server: ServerSession,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onWechat: () -> Unit,
    onPolicies: () -> Unit,
    onPrivacy: () -> Unit,
    wechatMessage: String,
    notice: String,
    externalBusy: Boolean,
) {
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val oneClick = rememberOneClickLoginFlow(server)
    val phone = rememberSaveable(server.baseUrl) { mutableStateOf("") }
    val code = remember(server.baseUrl) { mutableStateOf("") }
    val challenge = remember(server.baseUrl) { mutableStateOf("") }
    val agreed = rememberSaveable(server.baseUrl) { mutableStateOf(false) }
    val agreementPrompt = remember(server.baseUrl) { mutableStateOf(false) }
    val phoneHadFocus = remember(server.baseUrl) { mutableStateOf(false) }
    val phoneAttempted = rememberSaveable(server.baseUrl) { mutableStateOf(false) }
    val message = remember(server.baseUrl) { mutableStateOf(notice) }
    val localBusy = remember { mutableStateOf(false) }
    val demoAvailable = remember(server.baseUrl) { mutableStateOf(false) }
    // The phone the open puzzle is for; blank while no puzzle shows.
    val puzzlePhone = remember(server.baseUrl, server.readCacheEpoch) { mutableStateOf("") }
    val remaining = remember(server.baseUrl) { mutableIntStateOf(0) }
    val busy = localBusy.value || externalBusy || oneClick.busy
    val phoneValid = Regex("1[3-9][0-9]{9}").matches(phone.value)
    val phoneError = phoneAttempted.value && !phoneValid

    // One tick a second while a resend cooldown runs.
    LaunchedEffect(remaining.intValue) {
        if (remaining.intValue > 0) {
            delay(1_000)
            remaining.intValue -= 1
        }
    }
    // The code button and the other login ways read the capabilities; developers may also see
    // the demo login when the server offers it.
    LaunchedEffect(server.baseUrl, DeveloperAccess.enabled) {
        if (!server.enabled) return@LaunchedEffect
        try {
            server.capabilities(preferRecent = true)
            if (!DeveloperAccess.enabled) return@LaunchedEffect
            demoAvailable.value = JSONObject(server.request("/api/health")).optBoolean("virtualAiEnabled")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message.value = error.message ?: ""
        }
    }

    val content = ServerLoginContent(
        onBack,
        phone,
        code,
        challenge,
        agreed,
        agreementPrompt,
        phoneHadFocus,
        phoneAttempted,
        message,
        localBusy,
        busy,
        demoAvailable,
        server,
        onLogin,
        onWechat,
        onPolicies,
        onPrivacy,
        keyboard,
        wechatMessage,
        oneClick,
        puzzlePhone,
        remaining,
        phoneValid,
        phoneError,
        scope,
    )
    // Called as a member: the composable function type the class names is not one the Compose
    // compiler can give a class, so it is not handed over as the content lambda itself.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .blur(if (agreementPrompt.value || puzzlePhone.value.isNotBlank()) 6.dp else 0.dp)
            .imePadding(),
    ) { content(this) }
    if (agreementPrompt.value) {
        LanhuConfirmDialog(
            "请阅读并同意",
            { agreementPrompt.value = false },
            {
                // Agreeing only records consent; the user taps the action again.
                agreed.value = true
                agreementPrompt.value = false
            },
            "同意",
            "不同意",
            "《用户协议》和《隐私协议》",
            onPolicies,
            linkedPolicies = true,
            onPrivacy = onPrivacy,
        )
    }
    val puzzle = puzzlePhone.value
    if (puzzle.isNotBlank()) {
        ServerSmsPuzzleDialog(puzzle, { puzzlePhone.value = "" }) { proof ->
            puzzlePhone.value = ""
            loginAction(externalBusy, scope, localBusy, message) {
                ServerLoginSendCodeAction(puzzle, server, proof, phone, agreed, challenge, remaining, message)
            }
        }
    }
}
