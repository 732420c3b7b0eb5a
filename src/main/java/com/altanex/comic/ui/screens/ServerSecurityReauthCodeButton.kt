/*
 * Renders a full-width button in a lazy list item that starts a code request through requestCode.
 * It hands requestCode the screen's shared busy, countdown, challenge, puzzlePhone and message
 * states. The button reads the same busy and remaining states to decide whether it can be tapped
 * and which label it shows, so whatever updates them drives both.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.ServerSecurityReauthCodeButton(
    busy: MutableState<Boolean>,
    remaining: MutableIntState,
    server: ServerSession,
    puzzlePhone: MutableState<String>,
    message: MutableState<String>,
    scope: CoroutineScope,
    accountKey: String,
    challenge: MutableState<String>
) {
    TextButton(
        onClick = remember(
            busy,
            remaining,
            server,
            puzzlePhone,
            message,
            scope,
            accountKey,
            challenge
        ) {
            {
                // The phone is read from the profile's "phone" field each time the button is
                // tapped, not when the item is composed.
                requestCode(
                    server = server,
                    busy = busy,
                    remaining = remaining,
                    puzzlePhone = puzzlePhone,
                    accountKey = accountKey,
                    challenge = challenge,
                    scope = scope,
                    message = message,
                    phone = server.profile!!.getString("phone")
                )
            }
        },
        enabled = !busy.value && remaining.value == 0,
        modifier = Modifier.fillMaxWidth()
    ) {
        // The countdown takes priority over the busy label: with remaining at 42 the button shows
        // "42s" even while busy. Only at zero does the busy or idle text appear, which matches the
        // enabled rule that needs both states clear.
        Text(if (remaining.value > 0) "${remaining.value}s" else if (busy.value) "正在发送…" else "获取图片验证码")
    }
}
