/*
 * The phone-login form's actions: loginAction runs one server call at a time with the form's busy
 * flag and message, and the other names here hand on to the submit and code-button pieces the
 * form is built from.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches [block] unless the form or [localBusy] is busy. localBusy stays true until the block
 * ends; a failure shows its message, and cancellation is rethrown.
 */
internal fun loginAction(
    busy: Boolean,
    scope: CoroutineScope,
    localBusy: MutableState<Boolean>,
    message: MutableState<String>,
    block: suspend () -> Unit,
) {
    if (busy || localBusy.value) return
    localBusy.value = true
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message.value = error.message ?: "请求失败"
        } finally {
            localBusy.value = false
        }
    }
}

/** Logs in with the phone, code and challenge the holders have when it runs. */
internal suspend fun submitLoginBlock(
    server: ServerSession,
    onLogin: () -> Unit,
    phone: MutableState<String>,
    code: MutableState<String>,
    challenge: MutableState<String>,
) = ServerLoginSubmitAction(server, onLogin, phone, code, challenge)

/** The code field's "get code" action, which opens the puzzle for the typed phone. */
@Composable
internal fun CodeTrailingContent(
    busy: Boolean,
    server: ServerSession,
    agreed: MutableState<Boolean>,
    agreementPrompt: MutableState<Boolean>,
    phoneValid: Boolean,
    phoneAttempted: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    message: MutableState<String>,
    puzzlePhone: MutableState<String>,
    phone: MutableState<String>,
    remaining: MutableIntState,
) {
    ServerLoginCodeButton(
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
    ).Content()
}
