/*
 * Renders the full-width button that requests a verification code for a new phone number. A click
 * passes all the shared states to requestCode, together with the phone text read at click time.
 * The label comes from ServerSecurityNewPhoneCodeButtonText.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.altanex.comic.data.ServerSession

import kotlinx.coroutines.CoroutineScope

import kotlin.text.Regex

private class ServerSecurityNewPhoneCodeButton constructor(
        private val busy: MutableState<Boolean>,
        private val remaining: MutableIntState,
        private val server: ServerSession,
        private val puzzlePhone: MutableState<String>,
        private val message: MutableState<String>,
        private val scope: CoroutineScope,
        private val accountKey: String,
        private val challenge: MutableState<String>,
        private val phone: MutableState<String>
    ) {
            @Composable
            fun invoke(itemScope: LazyItemScope) {
                // remember keyed on every captured value rebuilds the click lambda when any state
                // object changes. phone.value is read inside the lambda, so the latest typed
                // number is sent. The regex must match the whole text: 13812345678 passes, but
                // 12812345678 or a ten-digit number does not, and a running countdown also keeps
                // the button disabled.
                TextButton(
                    onClick = remember(busy, remaining, server, puzzlePhone, message, scope, accountKey, challenge, phone) { { requestCode(server, busy, remaining, puzzlePhone, accountKey, challenge, scope, message, phone.value) } },
                    // Only when idle, no cooldown left and the number looks like a mainland mobile number
                    enabled = !busy.value && remaining.value == 0 && Regex("1[3-9][0-9]{9}").matches(phone.value),
                    modifier = Modifier.fillMaxWidth()
                ) {
                  ServerSecurityNewPhoneCodeButtonText(remaining).invoke(this)
                }
            }
        }
