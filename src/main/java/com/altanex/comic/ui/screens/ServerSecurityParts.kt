/*
 * The pieces of the account-and-security page (verify the current phone, then bind a new phone or
 * set a password): the account key its results are checked against, its top bar, rows, titles,
 * inputs and buttons, the captcha dialog that stands before an SMS code, and the account deletion
 * dialog, which opens the fuller security form on its account-closing steps.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import org.json.JSONObject

/** The colours the security page names through its theme object. */
internal object AppTheme {
    val SecondaryText: Color = MutedWhite
}

/** "baseUrl|profileId|readCacheEpoch" while signed in, "" otherwise. */
internal fun currentServerAccountKey(session: ServerSession): String =
    if (session.loggedIn) "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}" else ""

/**
 * The profile's phone as the account rows show it, in groups of 3, 4 and 4 digits
 * ("138 0013 8000"); "" without a profile or phone.
 */
internal val JSONObject?.maskedPhone: String
    get() = this?.optString("phone").orEmpty().let { phone ->
        if (phone.length == 11) "${phone.take(3)} ${phone.substring(3, 7)} ${phone.takeLast(4)}" else phone
    }

@Composable
internal fun ServerAccountTopBar(title: String, onBack: () -> Unit) {
    Box(Modifier.padding(horizontal = 12.dp, vertical = 7.dp)) { DetailTopBar(title, onBack) }
}

/** A logged-out placeholder with a login action. */
@Composable
internal fun ServerEmpty(text: String, onLogin: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(text, color = MutedWhite, fontSize = 14.sp)
        ProActionButton("去登录", onLogin, Modifier.padding(top = 12.dp))
    }
}

/** The signed-in account's phone and whether a password is set. */
@Composable
internal fun AccountRows(session: ServerSession) {
    val profile = session.profile
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        ProfileSettingRow("手机号", null, value = { Text(profile.maskedPhone.ifBlank { "未绑定" }, color = MutedWhite) })
        ProfileSettingRow("登录密码", null, value = { Text(if (profile?.optBoolean("passwordSet") == true) "已设置" else "未设置", color = MutedWhite) })
    }
}

@Composable
internal fun ServerTextAction(text: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick, enabled = enabled) { Text(text, color = if (enabled) Cyan else MutedWhite) }
}

@Composable
internal fun ServerFormTitle(text: String) {
    Text(text, Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp), color = PaperWhite, fontSize = 15.sp)
}

/** A one-line field; imeAction is "done" or "next", and a password keyboard hides the text. */
@Composable
internal fun ServerInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    imeAction: String,
    keyboardType: KeyboardType,
    enabled: Boolean,
) {
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        enabled = enabled,
        placeholder = { Text(placeholder) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = if (imeAction == "next") ImeAction.Next else ImeAction.Done),
        colors = accountFieldColors(),
    )
}

@Composable
internal fun ServerPrimaryButton(text: String, enabled: Boolean, busy: Boolean, onClick: () -> Unit) {
    ProActionButton(text, onClick, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), enabled = enabled, loading = busy)
}

/**
 * The security check before an SMS code to phone: the slide puzzle, whose proof is the receipt.
 * A proof that arrives after the signed-in account changed is reported as an error instead.
 */
@Composable
internal fun AlibabaSmsCaptchaDialog(
    phone: String,
    accountKey: String,
    onCancel: () -> Unit,
    onReceipt: (String) -> Unit,
    onError: (String) -> Unit,
) {
    val session = ServerSession.get(LocalContext.current)
    ServerSmsPuzzleDialog(
        phone = phone,
        onDismiss = onCancel,
        onVerified = { proof ->
            if (currentServerAccountKey(session) == accountKey) onReceipt(proof) else onError("登录账号已改变，请重新验证")
        },
    )
}

/**
 * Account deletion: the fuller security form over the page, opened on its account-closing steps
 * (deactivate, or delete through its delete segment). Leaving it dismisses; a finished deletion
 * calls onDeleted. It closes itself when the account changes.
 */
@Composable
internal fun ServerAccountDeletionDialog(
    session: ServerSession,
    accountKey: String,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
) {
    if (currentServerAccountKey(session) != accountKey) {
        LaunchedEffect(accountKey) { onDismiss() }
        return
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(InkBlack)) {
            ServerSecurityScreen(onBack = onDismiss, onLogin = onDeleted, initialAction = "注销账户")
        }
    }
}
