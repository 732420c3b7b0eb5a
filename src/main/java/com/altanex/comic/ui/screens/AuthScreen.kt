/*
 * The phone sign-in page that ServerLoginScreen fills in: a back button and header, the title,
 * the region choice, the phone and code fields (the code field's action asks for a code), the
 * agreement line, the primary button, the one-click entry and a status line. It holds no state of
 * its own beyond the typed code: the caller owns the phone, the countdown, consent and messages.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * [fields] name the phone and code rows by label and value; [options] are region code and name,
 * the first being the one in use (tapping it asks [onRegister]). The code field shows only with
 * [showCode]. This page has no password row (no caller passes a password), so [showPassword] is
 * not read.
 * [initialPhone] fills an empty phone once; [initialCode] seeds the typed code.
 */
@Composable
fun AuthScreen(
    title: String,
    subtitle: String,
    primaryLabel: String,
    options: List<Pair<String, String>>,
    fields: List<Pair<String, String>>,
    showPassword: Boolean,
    showCode: Boolean,
    sideTitle: String,
    sideBody: String,
    initialCode: String,
    busy: Boolean,
    busyPrimaryLabel: String,
    onSendCode: (String) -> Unit,
    onPhoneLogin: (String, String) -> Unit,
    phoneNumber: String,
    initialPhone: String,
    phoneError: Boolean,
    onPhoneChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    cooldownSeconds: Int,
    policyAgreed: Boolean,
    policyHint: Boolean,
    onPolicyChange: (Boolean) -> Unit,
    onPolicies: () -> Unit,
    onPrivacy: () -> Unit,
    onBack: () -> Unit,
    onOneClick: () -> Unit,
    onRegister: (String) -> Unit,
    demoAvailable: Boolean,
    message: String,
) {
    // The typed code lives in this saved state, so it survives recreation. initialCode seeds it
    // only on first composition, and a later change to initialCode does not reach it.
    var code by rememberSaveable { mutableStateOf(initialCode) }
    // This runs when the page first appears and again whenever initialPhone changes. It fills the
    // caller's phone only while that phone is empty, so a number the user has already typed is
    // never overwritten.
    LaunchedEffect(initialPhone) {
        if (phoneNumber.isEmpty() && initialPhone.isNotEmpty()) onPhoneChange(initialPhone)
    }
    // Only the first option is read. With an empty list the region button is hidden and the phone
    // field gets an empty prefix.
    val region = options.firstOrNull()
    // The column scrolls, so the code field and buttons stay reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 25.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This fixed-height bar pins the back button to the start edge, apart from the centred
        // content below.
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            IconButton(onBack, Modifier.align(Alignment.CenterStart).size(32.dp)) {
                Icon(Icons.Outlined.ArrowBackIosNew, "返回")
            }
        }
        // The form is capped at 380dp and centred, so on wide screens it does not stretch edge to
        // edge.
        Column(Modifier.widthIn(max = 380.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            LanhuLoginHeader(24)
            Spacer(Modifier.height(24.dp))
            Text(title, color = paperWhite, fontSize = 22.sp, fontWeight = FontWeight.Medium)
            if (subtitle.isNotBlank()) Text(subtitle, color = dimWhite, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            if (region != null) {
                // Tapping the region hands its code, the pair's first part, to onRegister. The
                // button is disabled while busy, like every other input here.
                TextButton(onClick = { onRegister(region.first) }, enabled = !busy, modifier = Modifier.testTag("auth-region")) {
                    Text("${region.first} ${region.second}", color = mutedWhite, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            // The caller owns the phone value. Each edit keeps digits only and then the first 11,
            // so "138 0013 8000 9" becomes "13800138000". The hint uses the first field's label,
            // or a fallback when fields is empty.
            LanhuLoginField(
                phoneNumber,
                onValueChange = { onPhoneChange(it.filter(Char::isDigit).take(11)) },
                hint = "请输入${fields.getOrNull(0)?.first ?: "手机号"}",
                leading = Icons.Outlined.PhoneAndroid,
                tag = "auth-phone",
                keyboardType = KeyboardType.Phone,
                prefix = region?.first.orEmpty(),
                enabled = !busy,
            )
            // The caller decides when a number is invalid by setting phoneError. This page only
            // shows the notice.
            if (phoneError) Text(
                "*请输入有效的手机号码",
                Modifier.fillMaxWidth().padding(top = 7.dp).testTag("auth-phone-error"),
                color = cyan,
                fontSize = 13.sp,
            )
            // The whole code row, including its send action, exists only when showCode is set.
            if (showCode) {
                Spacer(Modifier.height(16.dp))
                // Edits keep digits only, at most 6. The local code is updated first, so
                // onCodeChange gets the same trimmed value the field shows.
                LanhuLoginField(
                    code,
                    onValueChange = {
                        code = it.filter(Char::isDigit).take(6)
                        onCodeChange(code)
                    },
                    hint = "请输入${fields.getOrNull(1)?.first ?: "验证码"}",
                    leading = Icons.Outlined.VerifiedUser,
                    tag = "auth-code",
                    keyboardType = KeyboardType.Number,
                    enabled = !busy,
                    trailing = {
                        LanhuLoginCodeAction(cooldownSeconds, !busy && cooldownSeconds == 0, "auth-send-code") {
                            // The send action is enabled only when not busy and cooldownSeconds is
                            // exactly 0. It passes the phone as typed, without checking it here.
                            onSendCode(phoneNumber)
                        }
                    },
                )
            }
            // This fixed-height box keeps its 40dp even with a blank message, so the agreement and
            // buttons below do not jump when a message appears.
            Box(Modifier.fillMaxWidth().padding(top = 7.dp).height(40.dp)) {
                if (message.isNotBlank()) Text(message, Modifier.testTag("auth-message"), color = cyan, fontSize = 13.sp)
            }
            // The agreement toggle reports through onPolicyChange. policyAgreed is owned by the
            // caller and is not changed here.
            LanhuLoginAgreement(policyAgreed, onPolicyChange, onPolicies, !busy, onPrivacy)
            // The reminder shows only when the caller asks for it and consent is still missing. It
            // disappears as soon as policyAgreed becomes true.
            if (policyHint && !policyAgreed) Text("请先阅读并同意用户协议和隐私政策", color = cyan, fontSize = 12.sp)
            Spacer(Modifier.height(15.dp))
            // While busy, the label switches to busyPrimaryLabel and the button is disabled. A
            // click sends the current phone and typed code, and consent and validity are left to
            // onPhoneLogin.
            LanhuLoginButton(
                if (busy) busyPrimaryLabel else primaryLabel,
                enabled = !busy,
                modifier = Modifier.testTag("auth-submit"),
            ) { onPhoneLogin(phoneNumber, code) }
            // The one-click entry is also disabled while busy, so two sign-in paths cannot start
            // together.
            TextButton(onClick = onOneClick, enabled = !busy, modifier = Modifier.testTag("auth-oneclick")) {
                Text("本机号码一键登录", color = paperWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // The local test note appears only when demoAvailable is true.
            if (demoAvailable) Text("本地联调账号：验证码 123456，不发送短信。", color = mutedWhite, fontSize = 12.sp)
            // The side title and body each show only when non-blank, so either can be omitted on
            // its own.
            if (sideTitle.isNotBlank()) Text(sideTitle, color = dimWhite, fontSize = 11.sp, modifier = Modifier.padding(top = 12.dp))
            if (sideBody.isNotBlank()) Text(sideBody, color = dimWhite, fontSize = 11.sp)
            // The server connection button is hidden while busy, so the server cannot be switched
            // in the middle of a request.
            if (!busy) ServerConnectionButton()
            Spacer(Modifier.height(20.dp))
        }
    }
}
