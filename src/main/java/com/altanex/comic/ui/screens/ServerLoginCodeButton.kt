/*
 * Shows the SMS code request button. It is enabled only when the server allows SMS, nothing is
 * busy, and no countdown remains. Each press checks the prerequisites in a fixed order.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.altanex.comic.data.ServerSession

internal class ServerLoginCodeButton(
    private val busy: Boolean,
    private val server: ServerSession,
    private val agreed: MutableState<Boolean>,
    private val agreementPrompt: MutableState<Boolean>,
    private val phoneValid: Boolean,
    private val phoneAttempted: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val message: MutableState<String>,
    private val puzzlePhone: MutableState<String>,
    private val phone: MutableState<String>,
    private val remaining: MutableIntState,
) {
    @Composable
    fun Content() {
        LanhuLoginCodeAction(
            remaining = remaining.intValue,
            enabled = !busy && remaining.intValue == 0 && server.capabilities.optBoolean("sms"),
            tag = "server-login-code-request",
            onRequest = {
                if (!agreed.value) {
                    // The agreement is checked before the phone number. A press without consent
                    // only raises the prompt, even if the phone is invalid.
                    agreementPrompt.value = true
                } else if (!phoneValid) {
                    // This marks the phone as attempted so validation can show, without sending
                    // anything.
                    phoneAttempted.value = true
                } else {
                    keyboard?.hide()
                    message.value = ""
                    // This is the only branch that moves the request forward. It hides the
                    // keyboard, clears the old message, then copies the phone into puzzlePhone.
                    puzzlePhone.value = phone.value
                }
            },
        )
    }
}
