/*
 * The offline demo's phone-code sign-in, backed by VirtualSession on this device. Asking for a
 * code first opens the offline slider puzzle (DemoPuzzleDialog); once it is solved the session
 * records the request (60-second resend cooldown, code valid 5 minutes). The demo code is 123456.
 * Signing in needs the agreement ticked, and every refusal is shown as the session words it.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.MutedWhite
import kotlinx.coroutines.delay

/**
 * onLogin runs once the session accepts the code. The cooldown shown on the send button counts
 * down from 60 after each accepted request.
 */
@Composable
fun VirtualLoginScreen(onBack: () -> Unit, onLogin: () -> Unit, onPolicies: () -> Unit) {
    // The session comes from the current Context, and the phone field starts from the number the
    // session already holds.
    val session = VirtualSession.get(LocalContext.current)
    // These are rememberSaveable, so typed input, the open puzzle and the remaining cooldown
    // survive recreation such as rotation.
    var phone by rememberSaveable { mutableStateOf(session.phone) }
    var code by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }
    var puzzle by rememberSaveable { mutableStateOf(false) }
    var cooldown by rememberSaveable { mutableIntStateOf(0) }
    // The effect is keyed on cooldown, so each decrement restarts it and schedules the next tick.
    // Starting at 60, it takes about 60 one-second steps to reach 0 and then stops.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1_000)
            cooldown -= 1
        }
    }
    Column(Modifier.fillMaxSize().testTag("virtual-login"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DetailTopBar(title = "离线演示登录", onBack = onBack)
        Column(Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only digits are kept, and at most 11 of them, so pasting "138-0013-8000x" leaves
            // "13800138000". Each edit clears the message so an old error does not linger.
            OutlinedTextField(phone, { phone = it.filter(Char::isDigit).take(11); message = "" }, Modifier.fillMaxWidth().testTag("virtual-login-phone"), label = { Text("手机号") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6); message = "" }, Modifier.weight(1f).testTag("virtual-login-code"), label = { Text("验证码") }, singleLine = true)
                // The button only opens the puzzle, and no code is requested until the puzzle is
                // solved. The button stays disabled while the cooldown is above zero.
                TextButton({ message = ""; puzzle = true }, Modifier.testTag("virtual-login-send"), enabled = cooldown == 0) {
                    Text(if (cooldown > 0) "${cooldown}s" else "获取验证码")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(agreed, { agreed = it }, Modifier.testTag("virtual-login-agree"))
                Text("已阅读并同意", color = MutedWhite, fontSize = 12.sp)
                TextButton(onPolicies) { Text("用户协议和隐私政策", fontSize = 12.sp) }
            }
            ProActionButton("登录", {
                // A null or empty reply from login counts as acceptance. Any other text is a
                // refusal and is shown below the button.
                message = session.login(phone, code, agreed).orEmpty()
                if (message.isEmpty()) onLogin()
            }, Modifier.fillMaxWidth().testTag("virtual-login-submit"), enabled = phone.isNotBlank() && code.isNotBlank())
            Text("离线演示：验证码为 123456，不发送短信。", color = MutedWhite, fontSize = 11.sp)
            // The same cyan line shows both refusals and the "code sent" confirmation.
            if (message.isNotBlank()) Text(message, Modifier.testTag("virtual-login-message"), color = Cyan, fontSize = 12.sp)
        }
    }
    // The dialog sits outside the Column and overlays the screen while puzzle is true. Dismissing
    // it closes it without requesting a code.
    if (puzzle) DemoPuzzleDialog(onDismiss = { puzzle = false }, onVerified = {
        puzzle = false
        message = session.sendCode(phone).orEmpty()
        if (message.isEmpty()) {
            // The cooldown starts only when sendCode returns no refusal. Setting it re-keys the
            // effect above, which begins the countdown.
            cooldown = 60
            message = "验证码已发送（演示验证码 123456）"
        }
    })
}
