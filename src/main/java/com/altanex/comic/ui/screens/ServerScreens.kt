/*
 * Provides the Compose screens for reaching a backend server: a developer-only button edits the
 * server address, a login screen runs phone-code and one-click sign-in, and a payments screen
 * connects membership content, paged payment rows and navigation into one entry state. All three
 * read the shared ServerSession for the current context. Most remembered state is keyed by the
 * session's base URL (payments also by account id and read-cache epoch), so switching server,
 * account or cache generation starts that state fresh. Server calls run as coroutines in the
 * composition scope; cancellation is always rethrown, and other failures become a visible message.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.integrations.NativeProviders
import com.altanex.comic.integrations.activity
import com.altanex.comic.ui.theme.coral
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ServerConnectionButton() {
    // Returns before anything is remembered, so when developer access is off the composable emits
    // nothing at all.
    if (!DeveloperAccess.enabled) return
    val session = ServerSession.get(LocalContext.current)
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    val urlState = remember { mutableStateOf(session.baseUrl) }
    var url by urlState
    val errorState = remember { mutableStateOf("") }
    var error by errorState

    // Opening the dialog reloads the address from the session, so an edit abandoned by dismissing
    // is not shown again.
    TextButton(onClick = {
        url = session.baseUrl
        editing = true
    }) {
        Text(if (session.enabled) "后台连接设置" else "连接后台，使用真实登录和支付")
    }

    if (editing) {
        // Confirm passes the raw text to the session's configure: a refused address keeps the
        // dialog open with the policy's message, an accepted one closes it.
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = { ServerConnectionButtonContent(session, urlState, editingState, errorState).Content() },
            dismissButton = {
                TextButton(onClick = { editing = false }) { Text("取消") }
            },
            title = { Text("后台连接") },
            text = {
                Column {
                    Text("填写 HTTPS 服务地址。本机模拟器可填 http://10.0.2.2:8088；留空恢复离线演示。切换地址需要重新登录。")
                    // Any edit clears the error text, so a shown error always refers to the last
                    // submitted value.
                    OutlinedTextField(url, { url = it; error = "" }, label = { Text("服务地址") }, singleLine = true)
                    if (error.isNotBlank()) Text(error, color = coral)
                }
            }
        )
    }
}

/**
 * Login sends the phone, the typed code and the ticket returned when the code was sent. Sending a
 * code first opens a puzzle dialog, and the puzzle's proof goes with the send request. One-click
 * login goes through the native flow instead, and both login paths require policy agreement first.
 */
@Composable
fun ServerLoginScreen(onBack: () -> Unit, onLogin: () -> Unit, onPolicies: () -> Unit, onPrivacy: () -> Unit = onPolicies, onRegister: (() -> Unit)? = null, busy: Boolean = false, initialPhone: String = "", initialCode: String = "") {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    val oneClick = rememberOneClickLoginFlow(session)
    val keyboard = LocalSoftwareKeyboardController.current
    var phone by rememberSaveable(session.baseUrl) { mutableStateOf("") }
    var code by remember(session.baseUrl) { mutableStateOf("") }
    var codeTicket by remember(session.baseUrl) { mutableStateOf("") }
    var policyAgreed by rememberSaveable(session.baseUrl) { mutableStateOf(false) }
    var localBusy by remember { mutableStateOf(false) }
    var message by remember(session.baseUrl) { mutableStateOf("") }
    // Combines this screen's requests, the caller's busy flag and the one-click flow, so any one
    // of them disables every auth action.
    val authBusy = localBusy || busy || oneClick.busy
    var cooldown by remember(session.baseUrl) { mutableIntStateOf(0) }
    var demoAvailable by remember(session.baseUrl) { mutableStateOf(false) }
    var showPolicyDialog by rememberSaveable(session.baseUrl) { mutableStateOf(false) }
    // Pending SMS puzzle; reset whenever the server or its read cache changes.
    var smsPuzzle by remember(session.baseUrl, session.readCacheEpoch) { mutableStateOf<String?>(null) }
    var phoneTouched by rememberSaveable(session.baseUrl) { mutableStateOf(false) }
    var policyHint by remember(session.baseUrl) { mutableStateOf(false) }
    // Accepts exactly eleven digits with a leading 1 and a second digit from 3 to 9; for example
    // 13812345678 matches and 12812345678 does not.
    val phoneValid = Regex("1[3-9][0-9]{9}").matches(phone)
    // Stays false until the user tries to send or log in, so an empty field is not flagged when
    // the screen first opens.
    val phoneError = phoneTouched && !phoneValid

    // Runs a server request unless another one is in progress, reporting failures in the message.
    fun action(block: suspend () -> Unit) {
        if (authBusy) return
        // localBusy stays true until the block ends, and the finally clause clears it on success
        // or failure.
        localBusy = true
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Rethrows cancellation so that leaving the composition stops the request instead
                // of showing it as a failure.
                throw error
            } catch (error: Exception) {
                message = error.message ?: "请求失败"
            } finally {
                localBusy = false
            }
        }
    }

    // Keyed on cooldown, so each decrement restarts the effect, giving one tick per second; a
    // value of 60 reaches zero after about sixty seconds and then stops.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1_000)
            cooldown -= 1
        }
    }
    // Reruns when the server or developer access changes. Capabilities are fetched for any enabled
    // session, but the health flag that shows demo login is only read for developers.
    LaunchedEffect(session.baseUrl, DeveloperAccess.enabled) {
        if (!session.enabled) return@LaunchedEffect
        try {
            session.capabilities()
            if (!DeveloperAccess.enabled) return@LaunchedEffect
            demoAvailable = JSONObject(session.request("/api/health")).optBoolean("virtualAiEnabled")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) { message = error.message ?: "" }
    }

    // Blurs the login form while the policy dialog or the puzzle dialog is on top of it.
    BoxWithConstraints(Modifier.fillMaxSize().blur(if (!showPolicyDialog && smsPuzzle == null) 0.dp else 6.dp).imePadding()) {
        AuthScreen(
            title = "欢迎登录",
            subtitle = "",
            primaryLabel = "登录",
            options = listOf("+86" to "中国"),
            fields = listOf(
                "手机号" to phone,
                "验证码" to code
            ),
            showPassword = false,
            showCode = true,
            sideTitle = session.baseUrl,
            sideBody = "",
            initialCode = code,
            busy = authBusy,
            busyPrimaryLabel = if (oneClick.busy) "处理中" else "登录中",
            onSendCode = { value ->
                phoneTouched = true
                if (phoneValid && cooldown == 0) {
                    keyboard?.hide()
                    message = ""
                    // Storing the phone value opens the puzzle dialog; no code is requested until
                    // the puzzle is solved.
                    smsPuzzle = value
                }
            },
            onPhoneLogin = { value, verification ->
                phoneTouched = true
                if (!policyAgreed) {
                    // Highlights the agreement checkbox and asks for consent instead of logging
                    // in.
                    policyHint = true
                    showPolicyDialog = true
                } else if (phoneValid) {
                    keyboard?.hide()
                    message = ""
                    action {
                        // Uses the ticket from the last successful code send; editing the phone
                        // empties it.
                        session.loginWithPhone(value, verification, codeTicket)
                        onLogin()
                    }
                }
            },
            phoneNumber = phone,
            initialPhone = initialPhone,
            phoneError = phoneError,
            onPhoneChange = {
                phone = it
                code = ""
                codeTicket = ""
                message = ""
            },
            onCodeChange = {
                code = it
                message = ""
            },
            cooldownSeconds = cooldown,
            policyAgreed = policyAgreed,
            policyHint = policyHint,
            onPolicyChange = {
                policyAgreed = it
                policyHint = false
                message = ""
            },
            onPolicies = onPolicies,
            onPrivacy = onPrivacy,
            onBack = onBack,
            onOneClick = {
                if (!policyAgreed) showPolicyDialog = true
                // The flow signs in with the carrier token and calls onLogin only when that succeeds.
                else oneClick.start(policyAgreed, onLogin, { message = "" }) { message = it }
            },
            onRegister = { value ->
                if (value == "+86" && onRegister != null) onRegister()
                else message = "该地区暂未接入注册"
            },
            demoAvailable = demoAvailable,
            message = message,
        )
    }
    if (showPolicyDialog) {
        LanhuConfirmDialog(
            "请阅读并同意",
            { showPolicyDialog = false },
            {
                // Agreeing only records consent; the user must tap login again to continue.
                policyAgreed = true
                showPolicyDialog = false
            },
            "同意",
            "不同意",
            "《用户协议》和《隐私协议》",
            onPolicies,
            linkedPolicies = true,
            onPrivacy = onPrivacy,
        )
    }
    // A local copy allows a non-null smart cast and keeps this puzzle in the callbacks after the
    // state is cleared.
    val puzzle = smsPuzzle
    if (puzzle != null) {
        ServerSmsPuzzleDialog(puzzle, { smsPuzzle = null }) { proof ->
            smsPuzzle = null
            action {
                codeTicket = session.sendLoginCode(phone, puzzle, proof)
                // The 60-second cooldown starts only after a successful send; a failed send leaves
                // it at zero, so the user can retry at once.
                cooldown = 60
                message = "验证码已发送"
            }
        }
    }
}

/**
 * Builds one entry state from membership content, paged payment rows, navigation and a signing
 * function, then hands it to the effects and the content. A caller-supplied sign replaces the
 * native provider.
 */
@Composable
fun ServerPaymentsScreen(onBack: () -> Unit, onLogin: () -> Unit, showOrders: Boolean = false, enabled: Boolean = false, onPay: (() -> Unit)? = null, sign: (suspend (String) -> String)? = null) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    // Identifies the server, account and cache generation the payment state belongs to.
    val key = session.baseUrl + "\u0000" + (session.profile?.optString("id").orEmpty()) + "\u0000" + session.readCacheEpoch
    val content = rememberServerMembershipContent(session)
    val paymentSource = rememberServerPagedRows(session, "/api/client/payments")
    // Saved across recreation for each key; showOrders only sets the starting view.
    val navigation = rememberSaveable(key, saver = ServerPaymentNavigation.Saver) { ServerPaymentNavigation(showOrders) }
    // Rebuilt when the key or any input changes, so another account or server never sees this
    // entry's state.
    val entry = remember(key, enabled, content, paymentSource, navigation) {
        ServerPaymentEntryState(context, session, scope, content, paymentSource, navigation, key, enabled)
    }
    val signSdk = remember(context, sign) {
        // Fails with a message when the context has no activity to host the signing screen.
        val native: suspend (String) -> String = { orderString ->
            val activity = context.activity() ?: error("无法获取签约界面")
            NativeProviders.alipay(activity, orderString)
        }
        sign ?: native
    }
    ServerPaymentEntryEffects(entry)
    ServerPaymentContent(entry, onBack, onLogin, onPay, signSdk)
}

@Composable
private fun ServerPaymentEntryEffects(entry: ServerPaymentEntryState) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val pendingCloseInProgress = entry.pendingCloseInProgress
    LaunchedEffect(entry, pendingCloseInProgress, entry.showOrders, lifecycleOwner) {
        // Only while a pending close is in progress and orders are hidden. The reload then runs
        // each time the lifecycle reaches STARTED and is cancelled when it drops below STARTED.
        if (!pendingCloseInProgress || entry.showOrders) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { entry.reload(false) }
    }
    // While an original order waits for its result it is looked up every five seconds, so a
    // payment the platform confirms shows without a manual refresh.
    val awaitingOriginal = entry.pendingPayload != null
    LaunchedEffect(entry, awaitingOriginal) {
        if (awaitingOriginal) pollServerPaymentEntry(entry)
    }
    val resumeRevision = rememberServerResumeRevision()
    // Runs again after each resume revision, so returning to the app refetches payment state.
    LaunchedEffect(entry, resumeRevision) {
        try {
            entry.reload(false)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            entry.message = error.message ?: ""
        }
    }
    LaunchedEffect(entry, resumeRevision) {
        // Subscriptions are only read for a logged-in user; a success clears an earlier read
        // error.
        if (!entry.server.loggedIn) return@LaunchedEffect
        try {
            entry.subscriptions.refresh()
            entry.subscriptionReadError = ""
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            entry.subscriptionReadError = error.message ?: "自动续费方案暂未确认"
        }
    }
    // Active only in the order list without subscriptions. Back returns to the main view and
    // reloads through action, so a reload already running blocks a second one.
    BackHandler(entry.showOrders && !entry.showSubscriptions) {
        entry.showOrders = false
        entry.action { entry.reload(true) }
    }
}
