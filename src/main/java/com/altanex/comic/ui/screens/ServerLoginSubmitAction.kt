/*
 * Sends the phone, code and stored challenge to session.login, then calls onLogin. Any exception
 * from login propagates and skips onLogin.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession

internal suspend fun ServerLoginSubmitAction(
    session: ServerSession,
    onLogin: () -> Unit,
    phone: MutableState<String>,
    code: MutableState<String>,
    challenge: MutableState<String>,
) {
    session.login(phone.value, code.value, challenge.value)
    onLogin()
}
