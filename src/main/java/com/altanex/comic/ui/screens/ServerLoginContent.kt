/*
 * Renders the phone and SMS-code login form as an object that a BoxWithConstraints can run as its
 * content. All editable form state lives in MutableState holders passed in by the caller, so edits
 * here write straight back to state the caller also reads. busy, phoneValid and phoneError arrive
 * as plain values and are used as given. Input flows from the two digit-only fields to the submit
 * button, which passes the current phone, code and challenge holders to submitLoginBlock through
 * loginAction. WeChat, one-click and a developer demo login are the other paths, each gated by
 * agreement, busy state or server.capabilities flags.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.DeveloperAccess
import com.altanex.comic.R
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite

import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable function type taking BoxWithConstraintsScope, so an instance can be
 * handed over as layout content. busy, phoneValid and phoneError are vals rather than state
 * holders, so the layout only reflects their values at construction.
 */
internal class ServerLoginContent(
    private val onBack: () -> Unit,
    private val phone: MutableState<String>,
    private val code: MutableState<String>,
    private val challenge: MutableState<String>,
    private val agreed: MutableState<Boolean>,
    private val agreementPrompt: MutableState<Boolean>,
    private val phoneHadFocus: MutableState<Boolean>,
    private val phoneAttempted: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val localBusy: MutableState<Boolean>,
    private val busy: Boolean,
    private val demoAvailable: MutableState<Boolean>,
    private val server: ServerSession,
    private val onLogin: () -> Unit,
    private val onWechat: (() -> Unit)?,
    private val onPolicies: () -> Unit,
    private val onPrivacyPolicy: () -> Unit,
    private val keyboard: SoftwareKeyboardController?,
    private val wechatMessage: String,
    private val oneClick: OneClickLoginFlow,
    private val puzzlePhone: MutableState<String>,
    private val remaining: MutableIntState,
    private val phoneValid: Boolean,
    private val phoneError: Boolean,
    private val scope: CoroutineScope,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(constraints: BoxWithConstraintsScope) {
        // The keyboard counts as visible when the IME inset's bottom edge, in pixels for the
        // current density, is above zero.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // Compact spacing is used when the box is shorter than 480dp or the keyboard is up. For
        // example, a 700dp-tall box with the keyboard open still gets the 12 and 16dp values
        // instead of 50 and 47.5dp.
        val failureSpacing = constraints.maxHeight < 480.dp || imeVisible
        // Boxes narrower than 360dp get 16dp side padding, and wider ones get 25.5dp.
        val horizontalPadding = if (constraints.maxWidth < 360.dp) 16.dp else 25.5.dp
        // Vertical scrolling keeps the lower buttons reachable when the keyboard or a short screen
        // cuts the available height.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = horizontalPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A fixed 44dp top bar holds only the back button, aligned to its start edge.
            Box(Modifier.fillMaxWidth().height(44.dp)) {
                // onBack is wired directly with no busy check, so going back stays possible during
                // a login.
                IconButton(
                    onBack,
                    Modifier.align(Alignment.CenterStart).size(32.dp),
                    content = { Icon(Icons.Outlined.ArrowBackIosNew, "返回") },
                )
            }
            // The form is capped at 380dp wide and centred, so it does not stretch across wide
            // screens.
            Column(Modifier.widthIn(max = 380.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The header's integer argument switches between 12 in compact mode and 50
                // otherwise.
                LanhuLoginHeader(if (failureSpacing) 12 else 50)
                Spacer(Modifier.height(if (failureSpacing) 16.dp else 47.5.dp))
                // Only digits are kept, at most 11 of them. Pasting "+86 138-0000-0000" yields 13
                // digits, which truncate to "86138000000". Every edit also clears challenge, which
                // keeps submit disabled until a new challenge is set. phoneAttempted is set only
                // when focus is lost after having been gained, never on the initial unfocused
                // state.
                LanhuLoginField(
                    phone.value,
                    onValueChange = {
                        phone.value = it.filter(Char::isDigit).take(11)
                        challenge.value = ""
                    },
                    hint = "请输入手机号码",
                    leading = Icons.Outlined.PhoneAndroid,
                    tag = "server-login-phone",
                    keyboardType = KeyboardType.Phone,
                    prefix = "+86",
                    enabled = !busy,
                    onFocusChange = { focused -> if (focused) phoneHadFocus.value = true else if (phoneHadFocus.value) phoneAttempted.value = true },
                )
                // Reserve space for the phone error text.
                Box(Modifier.fillMaxWidth().heightIn(min = if (phoneError) 42.5.dp else 16.dp)) {
                    // An error is shown on any length other than 11 digits. With exactly 11
                    // digits, phoneError still being true gives the invalid-number text instead.
                    if (phoneError) Text(
                        if (phone.value.length != 11) "*手机号位数不足，请输入11位数手机号" else "*请输入有效的手机号码",
                        Modifier.padding(top = 7.dp).testTag("server-login-phone-error"),
                        color = cyan,
                        fontSize = 13.sp,
                        lineHeight = 19.5.sp,
                    )
                }
                // Only digits are kept, capped at 6. Every edit clears message, so stale failure
                // text vanishes as the user retypes. The trailing content receives the same phone,
                // agreement, message and countdown holders this form edits, so both parts act on
                // shared state.
                LanhuLoginField(
                    code.value,
                    onValueChange = { code.value = it.filter(Char::isDigit).take(6); message.value = "" },
                    hint = "请输入验证码",
                    leading = Icons.Outlined.VerifiedUser,
                    tag = "server-login-code",
                    keyboardType = KeyboardType.Number,
                    enabled = !busy,
                    trailing = {
                        CodeTrailingContent(
                            busy,
                            server,
                            agreed,
                            agreementPrompt,
                            phoneValid,
                            phoneAttempted,
                            keyboard,
                            message,
                            puzzlePhone,
                            phone,
                            remaining,
                        )
                    },
                )
                // Status line: WeChat message first, then the one-click label, then the login message.
                Box(Modifier.fillMaxWidth().heightIn(min = if (failureSpacing) 16.dp else if (phoneError) 58.5.dp else 85.dp).padding(top = 7.dp)) {
                    // A non-blank WeChat message wins, then the one-click label, then
                    // message.value. For example, a blank WeChat message and a blank label leave
                    // the login message showing. ifBlank treats whitespace-only text as empty too.
                    val visibleMessage = wechatMessage.ifBlank { oneClick.label.ifBlank { message.value } }
                    if (visibleMessage.isNotBlank()) Text(
                        visibleMessage,
                        Modifier.testTag("server-login-message"),
                        color = cyan,
                        fontSize = 13.sp,
                        lineHeight = 19.5.sp,
                    )
                }

                // The checkbox writes straight into agreed, which gates submit, WeChat, one-click
                // start and the demo button.
                LanhuLoginAgreement(agreed.value, { agreed.value = it }, onPolicies, enabled = !busy, onPrivacyPolicy = onPrivacyPolicy)

                Spacer(Modifier.height(15.dp))
                // Submit is enabled only when not busy, agreed, phoneValid, the code has exactly 6
                // digits and challenge is non-blank. For example, a 5-digit code, or a phone
                // edited after the challenge was set, keeps it disabled.
                LanhuLoginButton(
                    if (busy) "请稍候…" else "登录",
                    enabled = !busy && agreed.value && phoneValid && code.value.length == 6 && challenge.value.isNotBlank(),
                    modifier = Modifier.testTag("server-login-submit"),
                    onClick = {
                        loginAction(busy, scope, localBusy, message) {
                            // submitLoginBlock gets the holders themselves, not their values. This
                            // means it reads phone, code and challenge as they are when the block
                            // runs, not as they were at composition.
                            submitLoginBlock(server, onLogin, phone, code, challenge)
                        }
                    },
                )
                Spacer(Modifier.height(6.5.dp))
                // Without agreement, a tap only raises agreementPrompt, and onWechat runs only
                // once agreed is true. The button stays disabled when onWechat is null or the
                // wechatLogin capability is not true.
                TextButton(
                    onClick = {
                        if (!agreed.value) agreementPrompt.value = true else onWechat?.invoke()
                    },
                    Modifier.heightIn(min = 48.dp).testTag("server-login-wechat"),
                    enabled = !busy && onWechat != null && server.capabilities.optBoolean("wechatLogin"),
                    content = {
                        Image(painterResource(R.drawable.altanex_wechat_login), "微信登录", Modifier.size(40.dp))
                    },
                )
                // The button appears only when the server reports the oneClick capability and the
                // flow itself reports it is available.
                if (server.capabilities.optBoolean("oneClick") && oneClick.available()) TextButton(
                    onClick = {
                        if (oneClick.busy) {
                            // While the flow is running, the same button acts as cancel and clears
                            // any shown message.
                            oneClick.cancel()
                            message.value = ""
                        } else if (server.capabilities.optBoolean("oneClickDirect")) {
                            // The oneClickDirect branch is checked before agreement, so direct
                            // mode starts without requiring agreed to be true. It clears the
                            // message first; the success callback clears it again and the failure
                            // callback shows its text.
                            message.value = ""
                            keyboard?.hide()
                            oneClick.startDirect(onLogin, { message.value = "" }, { message.value = it })
                        } else if (!agreed.value) {
                            // Outside direct mode, a tap without agreement only raises the prompt
                            // and starts nothing.
                            agreementPrompt.value = true
                        } else {
                            message.value = ""
                            keyboard?.hide()
                            // agreed.value is always true at this point, because the false case
                            // returned through the previous branch.
                            oneClick.start(agreed.value, onLogin, { message.value = "" }, { message.value = it })
                        }
                    },
                    Modifier.testTag("server-login-oneclick"),
                    enabled = oneClick.busy || !busy,
                    content = {
                        if (oneClick.busy) Row(verticalAlignment = Alignment.CenterVertically) {
                            // The spinner-and-cancel content shows while the flow runs. Because
                            // enabled is oneClick.busy || !busy, the button stays tappable during
                            // its own run even when busy is true, so cancel remains reachable.
                            CircularProgressIndicator(Modifier.size(16.dp), color = cyan, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("取消", color = Color.White, fontSize = 13.sp)
                        } else {
                            // The icon has no content description because the text beside it
                            // already labels the action.
                            Icon(
                                Icons.Outlined.PhoneIphone,
                                null,
                                tint = Color.White,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text("本机号码一键登录", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    },
                )
                // Developer-only local demo login.
                if (DeveloperAccess.enabled && demoAvailable.value) {
                    Spacer(Modifier.height(10.dp))
                    // The note tells the developer which code to type; the demo button below
                    // requires exactly that value.
                    Text(
                        "本地联调账号：验证码 123456，不发送短信。",
                        color = mutedWhite,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Enabled only when agreed, the phone is 11 digits starting with 1 then 3–9,
                    // and the code equals the noted value. For example, "12345678901" fails
                    // because its second digit is 2.
                    TextButton(
                        onClick = {
                            loginAction(busy, scope, localBusy, message) {
                                // The demo path passes only phone to demoSubmitLoginBlock; code
                                // and challenge are not forwarded.
                                demoSubmitLoginBlock(server, onLogin, phone)
                            }
                        },
                        Modifier.testTag("server-demo-login"),
                        enabled = !busy && agreed.value && Regex("1[3-9][0-9]{9}").matches(phone.value) && code.value == "123456",
                        content = { Text("使用本地演示数据继续体验", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) },
                    )
                }
                // Connection settings are hidden while a login is in progress.
                if (!busy) ServerConnectionButton()
            }
        }
    }

}
