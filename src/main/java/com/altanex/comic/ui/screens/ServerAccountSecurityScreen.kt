/*
 * Renders the account-and-security screen, where a logged-in user first proves ownership of the
 * current phone with an SMS code and then either binds a new phone or sets a new password. Every
 * server call goes through act, which runs one operation at a time behind the busy flag, clears
 * the message and ignores results once the session's account key differs from the one captured
 * here. Code requests go through request, which may detour through a captcha dialog whose receipt
 * then feeds sendCode. A successful verify stores a token that switches the form to the second
 * step, and both second-step actions finish by calling onLogin.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Matches only a 1 followed by exactly ten digits; the new-phone input is cut to 11 digits, so a
 * complete entry can match.
 */
private val MobileDigits = Regex("^1\\d{10}$")
/**
 * Accepts 4 to 8 digits; the code inputs keep digits only and stop at 8, so a 3-digit entry keeps
 * the submit buttons disabled.
 */
private val SmsCode = Regex("^\\d{4,8}$")

@Composable
fun ServerSecurityScreen(
    session: ServerSession,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Captured once per composition; because challenge is remembered with this key, a change of
    // account starts with an empty challenge id.
    val accountKey = currentServerAccountKey(session)
    val busy = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val challenge = remember(accountKey) { mutableStateOf("") }
    val title = remember { mutableStateOf("改绑手机号") }
    val phoneInput = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Set once the current phone has been verified; unlocks the second step.
    val verifiedToken = remember { mutableStateOf("") }
    val captchaState = remember { mutableStateOf<String?>(null) }
    val deleteConfirm = remember { mutableStateOf(false) }
    val remaining = remember { mutableIntStateOf(0) }
    LaunchedEffect(remaining.intValue) {
        if (remaining.intValue > 0) {
            delay(1000)
            remaining.intValue -= 1
        }
    }
    // Compares a fresh read with the captured key, so a coroutine started under one account can
    // notice the session moved to another.
    fun isCurrentAccount(): Boolean {
        return currentServerAccountKey(session) == accountKey
    }
    // Throwing a CancellationException makes act rethrow it instead of showing it as an error
    // message.
    fun check() {
        if (!isCurrentAccount()) {
            throw CancellationException("server account changed")
        }
    }
    // Returns without launching while another operation is running, so a double tap cannot send
    // two requests.
    fun act(block: suspend () -> Unit) {
        if (busy.value) {
            return
        }
        busy.value = true
        message.value = ""
        scope.launch {
            try {
                check()
                block()
            } catch (error: CancellationException) {
                // Cancellation, from leaving composition or from check, propagates and never shows
                // as an error.
                throw error
            } catch (error: Exception) {
                // If the coroutine was cancelled while block was failing, this throws and the
                // message is skipped.
                coroutineContext.ensureActive()
                if (isCurrentAccount()) {
                    message.value = error.message ?: "操作失败，请重试"
                }
            } finally {
                // Busy is cleared only while the captured account is still current.
                if (isCurrentAccount()) {
                    busy.value = false
                }
            }
        }
    }
    fun sendCode(number: String, captcha: String? = null) {
        act({
            val id = session.sendCode(number, captcha)
            // The session may change while sendCode is suspended, so the result is stored only
            // after this check passes.
            check()
            challenge.value = id
            // A value above zero disables the send buttons and puts the seconds into their label.
            remaining.intValue = 60
        })
    }
    fun request(number: String) {
        if (busy.value || remaining.intValue > 0) {
            return
        }
        // When the capabilities require a captcha, the number is parked in captchaState, which
        // opens the dialog; sending resumes from its receipt callback.
        if (session.capabilities.optBoolean("smsCaptchaRequired")) {
            captchaState.value = number
            return
        }
        sendCode(number)
    }
    fun verify() {
        act({
            // Sends the challenge id returned by sendCode together with the entered code; the
            // returned token unlocks the second step.
            val token = session.verifyCurrentPhoneChangeCode(challenge.value, code.value)
            check()
            verifiedToken.value = token
            // Clearing challenge, code and countdown makes the second step start with a fresh SMS
            // request.
            challenge.value = ""
            code.value = ""
            remaining.intValue = 0
        })
    }
    fun bindNew() {
        act({
            // The challenge here comes from a second sendCode for the new number, and the verified
            // token authorises the change.
            session.bindNewPhoneChangeCode(verifiedToken.value, phoneInput.value, challenge.value, code.value)
            check()
            onLogin()
        })
    }
    fun changePassword() {
        act({
            session.changeCurrentPassword(verifiedToken.value, password.value)
            check()
            onLogin()
        })
    }
    // Copied to a local value so the receipt callback still has the number after captchaState is
    // reset to null.
    val captchaPhone = captchaState.value
    if (captchaPhone != null) {
        AlibabaSmsCaptchaDialog(
            phone = captchaPhone,
            accountKey = accountKey,
            onCancel = { captchaState.value = null },
            onReceipt = { receipt ->
                captchaState.value = null
                if (isCurrentAccount()) {
                    // The captcha receipt is passed as sendCode's captcha argument.
                    sendCode(captchaPhone, receipt)
                }
            },
            onError = { error ->
                captchaState.value = null
                message.value = error
            },
        )
    }
    if (deleteConfirm.value) {
        ServerAccountDeletionDialog(
            session = session,
            accountKey = accountKey,
            onDismiss = { deleteConfirm.value = false },
            onDeleted = onDeleted,
        )
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { ServerAccountTopBar("账号和安全", onBack) }
        if (!session.loggedIn) {
            item { ServerEmpty("请先登录后再管理安全设置", onLogin) }
        } else {
            item { AccountRows(session) }
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    // Switching modes clears only the password and message; the verified token
                    // survives, so one verification serves both actions.
                    ServerTextAction("改绑手机号", enabled = !busy.value && title.value != "改绑手机号") {
                        title.value = "改绑手机号"
                        password.value = ""
                        message.value = ""
                    }
                    ServerTextAction("修改密码", enabled = !busy.value && title.value != "修改密码") {
                        title.value = "修改密码"
                        password.value = ""
                        message.value = ""
                    }
                }
            }
            // Step one stays visible until verify has stored a non-blank token.
            if (verifiedToken.value.isBlank()) {
                item { ServerFormTitle("短信验证码") }
                item { ServerInput(code.value, { code.value = it.filter(Char::isDigit).take(8) }, "请输入短信验证码", "done", KeyboardType.Number, enabled = !busy.value) }
                item {
                    // The profile's masked phone has its whitespace removed before it is passed to
                    // request as the number.
                    val phone = session.profile.maskedPhone.replace(Regex("\\s+"), "")
                    // Also stays disabled unless the capabilities report smsLoginEnabled.
                    ServerPrimaryButton(if (remaining.intValue > 0) "重新发送（${remaining.intValue}s）" else "发送验证码", enabled = !busy.value && remaining.intValue <= 0 && session.capabilities.optBoolean("smsLoginEnabled"), busy = busy.value) { request(phone) }
                }
                item { ServerPrimaryButton("验证并继续", enabled = !busy.value && challenge.value.isNotBlank() && (SmsCode matches code.value), busy = busy.value) { verify() } }
            } else if (title.value == "改绑手机号") {
                item { ServerFormTitle("新手机号") }
                item {
                    ServerInput(phoneInput.value, {
                        phoneInput.value = it.filter(Char::isDigit).take(11)
                        // Editing the number drops the pending challenge and code, so a code sent
                        // to the earlier number cannot be submitted.
                        challenge.value = ""
                        code.value = ""
                    }, "请输入新手机号", "done", KeyboardType.Phone, enabled = !busy.value)
                }
                item { ServerInput(code.value, { code.value = it.filter(Char::isDigit).take(8) }, "请输入短信验证码", "done", KeyboardType.Number, enabled = !busy.value) }
                item { ServerTextAction(if (remaining.intValue > 0) "重新发送（${remaining.intValue}s）" else "发送验证码", enabled = !busy.value && remaining.intValue <= 0 && (MobileDigits matches phoneInput.value)) { request(phoneInput.value) } }
                item { ServerPrimaryButton("完成改绑", enabled = !busy.value && challenge.value.isNotBlank() && (MobileDigits matches phoneInput.value) && (SmsCode matches code.value), busy = busy.value) { bindNew() } }
            } else {
                item { ServerFormTitle("新密码") }
                // The password is taken as typed; the button only requires it not to be blank.
                item { ServerInput(password.value, { password.value = it }, "请输入新密码", "done", KeyboardType.Password, enabled = !busy.value) }
                item { ServerPrimaryButton("修改密码", enabled = !busy.value && password.value.isNotBlank(), busy = busy.value) { changePassword() } }
            }
            if (verifiedToken.value.isNotBlank()) {
                item {
                    ServerTextAction("重新验证", enabled = !busy.value) {
                        // Clearing the token returns the form to step one with no pending
                        // challenge or countdown.
                        verifiedToken.value = ""
                        challenge.value = ""
                        code.value = ""
                        remaining.intValue = 0
                    }
                }
            }
            item { ServerTextAction("注销账号", enabled = !busy.value) { deleteConfirm.value = true } }
        }
        // Shown below every other item, including the logged-out placeholder.
        if (message.value.isNotBlank()) item { Text(message.value, color = AppTheme.SecondaryText, fontSize = 12.sp, modifier = Modifier.padding(16.dp)) }
    }
}
