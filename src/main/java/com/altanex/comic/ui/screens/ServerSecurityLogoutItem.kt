/*
 * Sends a phone-number change to the server and then signs the user out. Inside action, which also
 * gets the shared busy and message states, it posts the proof, new phone, code and challenge id.
 * It then runs checkAccount for accountKey, clears the stored identity and calls onLogin, in that
 * order.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ProActionButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ServerSecurityLogoutItem(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    server: ServerSession,
    accountKey: String,
    proof: MutableState<String>,
    phone: MutableState<String>,
    code: MutableState<String>,
    challenge: MutableState<String>,
    onLogin: () -> Unit,
) {
    // Enabled only when not busy, a challenge id is present and the code has exactly six
    // characters; a five-character code such as "12345" keeps it disabled.
    ProActionButton("确认更换并退出登录", {
        // Changing the phone number ends the session, so the user is sent back to login.
        action(scope, busy, message, server, accountKey) {
            server.request(
                path = "/api/client/me/phone",
                method = "POST",
                body = JSONObject().put("proof", proof.value).put("phone", phone.value).put(
                            "code",
                            code.value
                        ).put("challengeId", challenge.value),
            );
            checkAccount(server, accountKey);
            server.clearIdentity();
            onLogin();
        };
    }, enabled = (busy.value.not() && challenge.value.isNotBlank()) && code.value.length == 6);
}
