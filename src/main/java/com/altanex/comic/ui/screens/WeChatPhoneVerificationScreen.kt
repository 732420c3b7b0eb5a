/*
 * Runs the phone-verification step that completes a WeChat login. The user enters an 11-digit
 * number, asks the server session for an SMS code, then submits the number, the code and the
 * challenge returned by the send call. Every piece of form state is remembered with the proof as
 * its key, so a new proof starts an empty form. Both server calls go through one guarded launcher
 * that allows only one call at a time, shows failures as text and blocks all calls once login has
 * succeeded. A successful send must come first, because login stays disabled until a challenge
 * exists.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.data.ServerSession
import com.altanex.comic.data.WeChatLoginProof
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.cyan

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun WeChatPhoneVerificationScreen(
    server: ServerSession,
    proof: WeChatLoginProof,
    onBack: () -> Unit,
    onLogin: () -> Unit,
) {
    // Keyed on proof: when proof changes, these values are rebuilt empty, so no input carries over
    // to another login attempt.
    val phone = remember(proof) { mutableStateOf("") }
    val code = remember(proof) { mutableStateOf("") }
    val challenge = remember(proof) { mutableStateOf("") }
    val cooldown = remember(proof) { mutableIntStateOf(0) }
    val busy = remember(proof) { mutableStateOf(false) }
    val error = remember(proof) { mutableStateOf("") }
    val completed = remember(proof) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // For example, "13812345678" matches, "12812345678" fails because its second digit must be
    // 3–9, and any length other than 11 fails.
    val validPhone = phone.value.matches(Regex("1[3-9][0-9]{9}"))

    // Launches the action on the composition scope and keeps the busy flag and error text in step
    // with it.
    fun request(action: suspend () -> Unit) {
        // A second tap while a call is running, or after login has completed, does nothing.
        if (busy.value || completed.value) return
        busy.value = true
        error.value = ""
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the call instead of
                // being shown as an error.
                throw e
            } catch (e: Exception) {
                // An exception without a message falls back to a generic retry prompt.
                error.value = e.message ?: "手机号验证未完成，请重试"
            } finally {
                // Busy is cleared on success and on failure, which re-enables the fields and
                // buttons.
                busy.value = false
            }
        }
    }

    fun goBack() {
        // Back, from the system or the top bar, is ignored while a call is in flight.
        if (!busy.value) onBack()
    }

    BackHandler(onBack = ::goBack)
    // The effect restarts each time the value changes, so 60 counts down to 0 in about one step
    // per second and then stops.
    LaunchedEffect(cooldown.value) {
        if (cooldown.value > 0) {
            delay(1_000)
            cooldown.value -= 1
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .imePadding()
            .testTag("wechat-phone-verification"),
    ) {
        // For example, a 800dp-tall box gives 224dp, while a 50dp box gives 14dp, which is raised
        // to 24dp.
        val titleOffset = (maxHeight * 0.28f).coerceAtLeast(24.dp)
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            DetailTopBar("手机号验证", ::goBack)
            Column(
                Modifier.fillMaxWidth().weight(1f).padding(horizontal = 25.5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(32.dp))
                Text("*请完成手机号码验证", Modifier.fillMaxWidth(), color = cyan, fontSize = 13.sp, lineHeight = 19.5.sp)
                Spacer(Modifier.height(8.dp))
                LanhuLoginField(
                    phone.value,
                    { value ->
                        phone.value = value.filter(Char::isDigit).take(11)
                        // Editing the number drops the challenge, so a code sent to an earlier
                        // number cannot be submitted.
                        challenge.value = ""
                        error.value = ""
                    },
                    "请输入手机号码",
                    Icons.Outlined.PhoneAndroid,
                    "wechat-binding-phone",
                    KeyboardType.Phone,
                    "+86",
                    enabled = !busy.value,
                )
                Spacer(Modifier.height(16.dp))
                LanhuLoginField(
                    code.value,
                    { value ->
                        code.value = value.filter(Char::isDigit).take(6)
                        error.value = ""
                    },
                    "请输入验证码",
                    Icons.Outlined.VerifiedUser,
                    "wechat-binding-code",
                    KeyboardType.Number,
                    enabled = !busy.value,
                    action = {
                        LanhuLoginCodeAction(
                            cooldown.value,
                            !busy.value && cooldown.value == 0,
                            "wechat-binding-send",
                            {
                                // The number is checked before any server call, and the countdown
                                // is not started.
                                if (!validPhone) {
                                    error.value = "请输入正确的11位手机号码"
                                } else {
                                    request {
                                        challenge.value = server.sendWeChatBindingCode(proof, phone.value)
                                        // The cooldown starts only after the send returns without
                                        // throwing, so a failed send can be retried at once.
                                        cooldown.value = 60
                                    }
                                }
                            },
                        )
                    },
                )
                if (error.value.isNotBlank()) Text(
                    error.value,
                    Modifier.fillMaxWidth().padding(top = 8.dp).testTag("wechat-binding-message"),
                    color = cyan,
                    fontSize = 13.sp,
                    lineHeight = 19.5.sp,
                )
                Spacer(Modifier.weight(1f))
                // Login is enabled only when no call is running, login has not completed, the
                // number is valid, the code has six digits and a challenge exists.
                LanhuLoginButton(
                    if (busy.value) "请稍候…" else "登录",
                    !busy.value && !completed.value && validPhone && code.value.length == 6 && challenge.value.isNotBlank(),
                    Modifier.testTag("wechat-binding-submit"),
                ) {
                    request {
                        keyboard?.hide()
                        server.finishWeChatLogin(proof, phone.value, code.value, challenge.value)
                        // Completed is set before onLogin and only when finishWeChatLogin did not
                        // throw, so later taps cannot start a second login.
                        completed.value = true
                        onLogin()
                    }
                }
                // The bottom spacer scales with the available height and keeps the button above
                // the lower edge.
                Spacer(Modifier.height(titleOffset))
            }
        }
    }
}
