/*
 * Performs demo login with the current phone. onLogin runs only after loginDemo returns without
 * throwing.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession

private suspend fun ServerLoginDemoAction(
    session: ServerSession,
    onLogin: () -> Unit,
    phone: MutableState<String>,
) {
    session.loginDemo(phone.value)
    onLogin()
}

/** The demo-login step of the server login form; the same as ServerLoginDemoAction. */
internal suspend fun demoSubmitLoginBlock(session: ServerSession, onLogin: () -> Unit, phone: MutableState<String>) =
    ServerLoginDemoAction(session, onLogin, phone)
