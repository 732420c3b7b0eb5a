/*
 * Shows the signed-in account's security form, which lets the user rebind the phone number,
 * deactivate the account, or delete it through ServerSession, and can switch to
 * ServerPrivacyRequestsScreen. All form state is remembered under a key built from the server base
 * URL, the profile id and the read-cache epoch, so changing any of them starts a fresh form. Every
 * submit re-checks that key before it calls the server. Sending a code first opens
 * ServerSmsPuzzleDialog, whose solved callback passes setters for the token, the countdown and the
 * busy flag to submitPuzzle. The submit button stays disabled until a token and every required
 * field are present.
 */
package com.altanex.comic.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerSecurityScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    initialAction: String = "改绑手机号",
) {
    // The context is read during composition because ServerSession.get needs it here.
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val baseUrl = session.baseUrl
    val cacheEpoch = session.readCacheEpoch
    val accountId = session.profile?.optString("id").orEmpty()
    val accountKey = "$baseUrl|$accountId|$cacheEpoch"
    val scope = rememberCoroutineScope()

    // True while the signed-in account is still the one this screen's state was keyed to.
    fun currentAccount(): Boolean =
        session.loggedIn &&
            accountKey == "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}"

    // check throws IllegalStateException carrying this message. The submit coroutine's catch turns
    // that message into a toast, so the server is never called for a different account.
    fun checkAccount() {
        check(currentAccount()) { "登录账号已改变，请重新验证" }
    }

    // When this flag is true, the privacy screen replaces the whole form. The early return skips
    // every state declaration below it. Its onBack clears the flag, which brings the form back.
    var privacyMode by rememberSaveable(accountKey) { mutableStateOf(false) }
    if (privacyMode) {
        ServerPrivacyRequestsScreen(onBack = { privacyMode = false }, onLogin = onLogin)
        return
    }
    // These text fields use rememberSaveable, so they survive recreation of the activity, but they
    // are still reset when accountKey changes.
    var phone by rememberSaveable(accountKey) { mutableStateOf("") }
    var code by rememberSaveable(accountKey) { mutableStateOf("") }
    var password by rememberSaveable(accountKey) { mutableStateOf("") }
    var confirm by rememberSaveable(accountKey) { mutableStateOf("") }
    // initialAction is also a key, so a new initial value re-runs the mapping. Only the deactivate
    // or rebind option can come from it. For example, "注销账户" maps to "停用账号", and anything unlisted
    // maps to "改绑手机号". The delete option is reached only by tapping its segment.
    var action by rememberSaveable(accountKey, initialAction) {
        mutableStateOf(
            if (initialAction in listOf("停用账号", "注销账户", "账号注销")) "停用账号"
            else "改绑手机号",
        )
    }
    var oldPhone by rememberSaveable(accountKey) { mutableStateOf("") }
    // Token, busy flag, countdown and challenge use plain remember, so unlike the text fields they
    // are lost when the activity is recreated. An empty token keeps submit disabled.
    var token by remember(accountKey) { mutableStateOf("") }
    var busy by remember(accountKey) { mutableStateOf(false) }
    var resendSeconds by remember(accountKey) { mutableIntStateOf(0) }
    // A non-null value shows the puzzle dialog. Dismissing the dialog, or the clear callback
    // passed to submitPuzzle, sets it back to null.
    var challenge by remember(accountKey) { mutableStateOf<String?>(null) }

    // The dialog is emitted outside the LazyColumn, so it overlays the list rather than scrolling
    // with it.
    challenge?.let { id ->
        ServerSmsPuzzleDialog(
            phone = phone.trim(),
            onDismiss = { challenge = null },
            onVerified = { answers -> submitPuzzle(id, session, accountKey, phone.trim(), { challenge = null }, { resendSeconds = it }, scope, { busy = it }, { token = it }, answers) },
        )
    }
    // Counts the resend delay down by one second at a time.
    LaunchedEffect(accountKey, resendSeconds) {
        // resendSeconds is a key of this effect, so each decrement relaunches it. A start value of
        // 60 therefore ticks 60, 59, … down to 0, where the check fails and the chain stops.
        if (resendSeconds > 0) {
            delay(1_000)
            resendSeconds -= 1
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("account-security-screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                Text("账号与隐私", style = MaterialTheme.typography.headlineMedium)
            }
        }
        // A session that reports logged in but has a blank base URL still lands here. In that case
        // the login button below is disabled, because there is no server to log in to.
        if (!session.loggedIn || session.baseUrl.isBlank()) {
            item {
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("个人中心", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(
                            "登录后即可改绑手机号、管理隐私等操作。",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Button(
                            onClick = onLogin,
                            enabled = session.baseUrl.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                            ),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        ) { Text("去登录") }
                    }
                }
            }
        } else {
        // The closing brace of this else branch comes after the last item, so the action picker
        // and form exist only when logged in with a base URL.
        item {
            val accountActions = listOf("改绑手机号", "停用账号", "删除账号")
            SingleChoiceSegmentedButtonRow {
                accountActions.forEachIndexed { index, text ->
                    SegmentedButton(
                        selected = action == text,
                        onClick = { action = text },
                        shape = SegmentedButtonDefaults.itemShape(index, accountActions.size),
                        label = {
                            Text(
                                text,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                    )
                }
            }
        }
        item {
            // The context is captured here, during composition, because the toast is shown later
            // from the click coroutine, where LocalContext cannot be read.
            val itemContext = LocalContext.current
            OutlinedCard {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Maps the selected action to its card title. The delete option shows "注销账户",
                    // and any other value falls back to the rebind title.
                    Text(
                        when (action) {
                            "删除账号" -> "注销账户"
                            "停用账号" -> "停用账号"
                            else -> "改绑手机号"
                        },
                        fontWeight = FontWeight.Bold,
                    )
                    when (action) {
                        "删除账号" -> Text("提交后账号将被立即停用。服务器数据保留 15 天，期间重新登录可撤销注销；15 天后完成清理。", color = MaterialTheme.colorScheme.error)
                        "停用账号" -> Text("停用后当前登录会立即失效，重新登录可立即恢复使用。")
                        else -> Text("验证通过后不会退出当前登录。")
                    }
                    // The current-number field appears only for rebinding, and only rebinding
                    // passes oldPhone to the session.
                    if (action == "改绑手机号") {
                        OutlinedTextField(
                            value = oldPhone,
                            onValueChange = { oldPhone = it },
                            label = { Text("当前手机号") },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("old-account-phone-input"),
                        )
                    }
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = { Text("手机号") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("new-account-phone-input"),
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            label = { Text("验证码") },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("new-account-code-input"),
                        )
                        // The button is enabled only when idle, the countdown is at 0 and the
                        // trimmed phone is non-empty. The label shows the remaining seconds while
                        // the countdown runs.
                        OutlinedButton(
                            onClick = {
                                if (challenge == null) {
                                    // Setting a non-null challenge opens the puzzle dialog. The
                                    // null check prevents a second tap from replacing a challenge
                                    // that is already open.
                                    challenge = ""
                                }
                            },
                            enabled = !busy && resendSeconds == 0 && phone.trim().isNotEmpty(),
                            modifier = Modifier.testTag("new-account-send-code"),
                        ) { Text(if (resendSeconds > 0) "${resendSeconds}s" else "发送") }
                    }
                    // A non-blank token means submitPuzzle reported a successful send through its
                    // token setter.
                    if (token.isNotBlank()) Text("验证码已发送", color = MaterialTheme.colorScheme.primary)
                    // Rebinding labels this field as a new password. The other two actions label
                    // it as the account password.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text(if (action == "改绑手机号") "新密码" else "密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("account-password-input"),
                    )
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        label = { Text("确认密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("account-confirm-input"),
                    )
                    if (action == "删除账号") {
                        // This button only switches to the privacy screen through privacyMode and
                        // sends nothing to the server.
                        Button(
                            onClick = { privacyMode = true },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                            ),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        ) { Text("请求关注") }
                    }
                    Button(
                        onClick = {
                            scope.launch {
                                // busy disables both the send and submit buttons, so a second tap
                                // cannot launch a duplicate request while this one runs.
                                busy = true
                                try {
                                    // Runs first so that an account switch during editing aborts
                                    // before any server call.
                                    checkAccount()
                                    // Deactivation passes none of the form fields, yet the enabled
                                    // rule below still requires all of them.
                                    if (action == "停用账号") session.deactivateAccount()
                                    else if (action == "删除账号") {
                                        session.deleteAccount(
                                            phone = phone.trim(),
                                            code = code,
                                            password = password,
                                            verifyToken = token,
                                        )
                                    }
                                    else session.rebindPhone(
                                        oldPhone = oldPhone.trim(),
                                        phone = phone.trim(),
                                        code = code,
                                        password = password,
                                        verifyToken = token,
                                    )
                                    // After deletion the user is sent to login; the other actions
                                    // return to the previous screen.
                                    if (action == "删除账号") onLogin()
                                    else onBack()
                                } catch (error: Exception) {
                                    // Any failure, including the account-change check, shows its
                                    // message, or "操作失败" when the message is null. The form stays
                                    // filled so the user can retry.
                                    Toast.makeText(
                                        itemContext,
                                        error.message ?: "操作失败",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                } finally {
                                    // Runs on success and on failure alike, so the buttons are
                                    // always re-enabled.
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy &&
                            phone.trim().isNotEmpty() && code.isNotEmpty() &&
                            password.isNotEmpty() && token.isNotEmpty() &&
                            password == confirm && (action != "改绑手机号" || oldPhone.trim().isNotEmpty()),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("account-security-submit"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    ) { Text(if (busy) "提交中…" else if (action == "删除账号") "确认注销" else "确认更改") }
                }
            }
        }
        }
    }
}
